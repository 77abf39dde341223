/*
 * Runs Cling's Android UPnP stack with two replacements: a ConnectivityRouter as the network
 * router and a custom service configuration. The base class builds the stack through createRouter
 * and createConfiguration. The configuration narrows the remote services it handles to four UPnP
 * AV types. It sends a custom User-Agent through a Jetty stream client with a 30 second timeout,
 * and serves through a Jetty async servlet server with a 30 second async timeout. It also
 * overrides the remote device max-age and sets the registry maintenance period.
 */
package com.fenvivan.dockandshare.Services;

import android.content.Context;
import android.os.Build;

import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.upnp.ConnectivityRouter;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.ServerClientTokens;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.impl.AsyncServletStreamServerConfigurationImpl;
import org.fourthline.cling.transport.impl.AsyncServletStreamServerImpl;
import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;
import org.fourthline.cling.transport.impl.jetty.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.impl.jetty.StreamClientImpl;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamClient;
import org.fourthline.cling.transport.spi.StreamServer;

public class DiscoveryService extends AndroidUpnpServiceImpl {

	@Override
	protected AndroidRouter createRouter(
		UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context
	) {
		// Cling builds its router through this hook, so UPnP network transport runs through
		// ConnectivityRouter instead of the default AndroidRouter.
		return new ConnectivityRouter( configuration, protocolFactory, context );
	}


	@Override
	protected UpnpServiceConfiguration createConfiguration() {
		return new AndroidUpnpServiceConfiguration() {
			@Override
			public ServiceType[] getExclusiveServiceTypes() {
				// Remote services outside these four UPnP AV types are not hydrated by the
				// registry, which limits discovery work to media servers and renderers.
				return new ServiceType[] {
					new UDAServiceType( "ConnectionManager" ), new UDAServiceType( "AVTransport" ), new UDAServiceType( "ContentDirectory" ), new UDAServiceType( "RenderingControl" )
				};
			}

			@Override
			public StreamClient createStreamClient() {
				return new StreamClientImpl(
					new StreamClientConfigurationImpl(
						getSyncProtocolExecutorService()
					) {
						@Override
						public String getUserAgentValue( int majorVersion, int minorVersion ) {
							// The User-Agent joins the UPnP version numbers passed in, the Android
							// release, the product token "DsCast" and the app version name.
							return new ServerClientTokens(
								majorVersion,
								minorVersion,
								"Android",
								Build.VERSION.RELEASE,
								"DsCast",
								DeviceInfo.getAppVersionName( DiscoveryService.this )
							).toString();
						}

						@Override
						public int getTimeoutSeconds() {
							// Connection timeout of 30 seconds
							return 30;
						}
					}
				);
			}


			@Override
			public StreamServer createStreamServer( NetworkAddressFactory networkAddressFactory ) {
				// The server listens on the port chosen by the network address factory, using the
				// shared Jetty container.
				return new AsyncServletStreamServerImpl(
					new AsyncServletStreamServerConfigurationImpl(
						JettyServletContainer.INSTANCE,
						networkAddressFactory.getStreamListenPort()
					) {
						@Override
						public int getAsyncTimeoutSeconds() {
							// Asynchronous message timeout of 30 seconds
							return 30;
						}
					}
				);
			}


			/*
			 *  Overrides the max-age advertised by remote devices
			 */
			@Override
			public Integer getRemoteDeviceMaxAgeSeconds() { return 0; }


			// The registry maintenance pass runs every 3000 ms. This is how often Cling checks
			// registered remote devices under the overridden max-age above.
			@Override
			public int getRegistryMaintenanceIntervalMillis() { return 3000; }

		}; // AndroidUpnpServiceConfiguration

	}

}
