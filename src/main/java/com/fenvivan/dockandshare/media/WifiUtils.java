/*
 * Static helpers that report this device's Wi-Fi situation: whether the hotspot is on, whether
 * Wi-Fi is connected, the local IPv4 and broadcast addresses, the SSID, and a TDLS switch.
 * getLocalIpAddress is the hub that getLocalIpString and getBroadcastAddress build on. With the
 * hotspot on, it searches the network interfaces; otherwise it converts the Wi-Fi manager's
 * integer address. Most failures end in false or null; the hotspot search and getBroadcastAddress
 * throw SocketException instead.
 */
package com.fenvivan.dockandshare.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.fenvivan.dockandshare.R;
import com.google.common.net.InetAddresses;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;

public class WifiUtils
{
	public static boolean isWifiApEnabled(Context context)
	{   
	    if(context != null) 
	    {
	    	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    if (wifiManager != null) 
		    {  
		        try 
		        { 
		        	// The hotspot flag is read by reflection on the Wi-Fi manager's class. Any
		        	// failure, including a missing method, is printed and gives false, as does a
		        	// null context.
		        	Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
		        	method.setAccessible(true);
		        	return (Boolean) method.invoke(wifiManager); 
		        }  
		        catch (Exception e) 
		        {  
		            e.printStackTrace(); 
		        }  
		    }
	    }
	    
	    return false;   
	}
	
	public static boolean isWifiConnected(Context context)
	{
		// On API 21 and later all networks are scanned; earlier versions ask for the TYPE_WIFI
		// network info directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return findWifiNetwork(context) != null;
		else
		{
			if(context != null)
			{
			    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			    if (connectivityManager != null) 
			    {  
			    	NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			    	return ni != null && ni.isConnected();  
			    }
			}
		}
		return false;
		
	}
	
	@TargetApi(21)
	public static Network findWifiNetwork(Context context)
	{
		 if(context != null)
		 {
			 ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			 if (connectivityManager != null) 
			 {  
				 Network[] networks = connectivityManager.getAllNetworks();
				 if(networks != null)
				 {
					 for(Network network: networks)
					 {
						 //Now we have the network, get the info object.
						 NetworkInfo info = connectivityManager.getNetworkInfo(network);
						 // The first connected Wi-Fi network wins; any later ones are ignored.
						 if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected())
							 return network;
					 }
				 }
			 }
		 }
		 return null;
	}
	
	public static InetAddress getLocalIpAddress(Context context)
	{
		// Exceptions from the hotspot search are logged and fall through to a null result.
		if (isWifiApEnabled(context))
		{
			try
			{
				return findHotspotAddress();
			}
			catch(Exception e)
			{
				ErrorReporter.logException(e);
			}
		}
		else
		{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) 
			{
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if(wifiInfo != null)
				{
					int ipInt = wifiInfo.getIpAddress();
					if(ipInt != 0)
					{
						//Convert the ip int into an InetAddress in network byte order.
						return InetAddresses.fromInteger(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(ipInt) : ipInt);
					}
				}
			}
		}
		return null;
	}
	
	private static InetAddress findHotspotAddress() throws SocketException
	{
		//Default hotspot address
		InetAddress hotspotAddress = InetAddresses.forString("");
		if(NetworkInterface.getByInetAddress(hotspotAddress) != null)
			return hotspotAddress;

		//See if we can find it programatically
		ArrayList<InetAddress> list = new ArrayList<InetAddress>();
		// Collects interface names and addresses solely for the exception message.
		StringBuilder otherInfoFoundToLookForHostspot = new StringBuilder();
		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		//Iterate through all the network interfaces.
		while(en.hasMoreElements())
		{
			NetworkInterface intf = en.nextElement();
			// Down, loopback, virtual and point-to-point interfaces are skipped.
			if(!intf.isUp() || intf.isLoopback() || intf.isVirtual() || intf.isPointToPoint())
				continue;

			Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
			//Iterate through each IP
			while (enumIpAddr.hasMoreElements())
			{
				InetAddress inetAddress = enumIpAddr.nextElement();

				// IPv6 not supported.
				if(inetAddress.getAddress().length != 4)  
					continue;
				list.add(inetAddress);

				try
				{
					otherInfoFoundToLookForHostspot.append(intf.getName()).append(":  ").append(inetAddress.getHostAddress()).append("; ");  
				}
				catch(Exception e){}
			}
		}

		if(list.size()>0)
		{
			if(list.size() == 1)
				return list.get(0);
			
			for(InetAddress ipAddr : list)
			{
				byte[] ipBytes = ipAddr.getAddress();
				//Prefer a 192.168.x.x address.
				if(ipBytes.length == 4)
				{
					// Java bytes are signed, so 192 is compared as (byte)192, which is -64.
					if(ipBytes[0] == (byte)192 && ipBytes[1] == (byte)168)
						return ipAddr;
				}
			}
		}
		else
			otherInfoFoundToLookForHostspot.append("No network IPV4 addresses found.");

		throw new SocketException("Unable to get hotspot IP; "+otherInfoFoundToLookForHostspot.toString());
	}
	
	public static String getLocalIpString(Context context)
	{
		InetAddress localAddress = getLocalIpAddress(context);
		// A null address stays null rather than becoming a string.
		return localAddress == null ? null : localAddress.getHostAddress();
	}
	
	/**
	 * Finds the broadcast address of the local network, falling back to x.x.x.255.
	 * @param context
	 * @return the broadcast address
	 * @throws SocketException 
	 * @throws UnknownHostException 
	 */
	public static InetAddress getBroadcastAddress(Context context) throws SocketException, UnknownHostException
	{
		//1.) Get the local address
		InetAddress localhost = getLocalIpAddress(context);
		InetAddress broadcast = null;
		
		//See if that thing returns something
		if(localhost != null)
		{
			NetworkInterface ni = NetworkInterface.getByInetAddress(localhost);
			if(ni != null)
			{
				// The first interface address with a broadcast wins; IPv6 entries have no
				// broadcast and are passed over.
				for (InterfaceAddress address : ni.getInterfaceAddresses()) 
				{
					broadcast = address.getBroadcast();
					if(broadcast != null) 
						break;
				}
			}
		}
		
		if(broadcast == null && localhost != null)
		{
			byte[] bytes = localhost.getAddress();
			if(bytes.length == 4)
			{
				bytes[3] = -1;
				InetAddress.getByAddress(bytes);
				broadcast = InetAddress.getByAddress(bytes);
			}
		}
		
		// Also reached when there is no local address at all.
		if(broadcast == null)
		{
			throw new SocketException("Unable to determin broadcast address; null value");
		}
		
		return broadcast;
	}

	@SuppressLint("NewApi")
	public static void setTdlsEnabled(Context context, InetAddress remoteAddress, boolean enabled)
	{
		// Does nothing before API 19; failures are only printed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) 
			{
				try
				{
					wifiManager.setTdlsEnabled(remoteAddress, enabled);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public static String getWifiSsid(Context context)
	{
		if(context !=null)
		{
			// With the hotspot on, a localized string is returned instead of an SSID.
			if(isWifiApEnabled(context))
				return context.getResources().getString(R.string.hotspot);
			
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    if (wifiManager != null) 
		    {  
		    	WifiInfo info =  wifiManager.getConnectionInfo();
		    	if(info != null)
		    	{
					String ssid = info.getSSID();
					if(ssid != null)
						ssid = ssid.replace("\"", "");
					return ssid;
		    	}
		    }
			
		}
		
		return null;
	}

}
