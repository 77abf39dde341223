/*
 * Runs a local network server on an Android device. start() binds two server sockets on ports the
 * system picks, one for request/response traffic and one for low-latency streaming, and gives each
 * its own accept loop thread. Accepted connections go to a thread pool, where ClientHandler reads
 * framed messages through MessageCodec and answers via handleRequest with either serialized art
 * bytes or UTF-8 text. While the request loop runs, it holds wake and Wi-Fi locks, and a
 * BroadcastSender thread sends a UDP announcement about once a second. State changes reach weakly
 * held listeners on the main thread, and stateLock with lockNotifier lets getStartTime wait while
 * the loop is setting up or tearing down.
 */
package com.fenvivan.dockandshare.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.fenvivan.dockandshare.DocknShareApplication;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.DeviceInfo;
import com.fenvivan.dockandshare.Models.ServerRequest;
import com.fenvivan.dockandshare.Services.SharedDeviceService;
import com.fenvivan.dockandshare.SettingsActivity;
import com.fenvivan.dockandshare.media.AlbumArt;
import com.fenvivan.dockandshare.media.IoUtils;
import com.fenvivan.dockandshare.media.MessageCodec;
import com.fenvivan.dockandshare.media.WifiUtils;
import com.fenvivan.dockandshare.media.Threads;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class ShareServer 
{
	/**
	 * Callbacks always arrive on the main looper. The server flag turns true once the request loop
	 * finishes setup and false at teardown; the client flag follows whether UDP announcement sends
	 * are succeeding.
	 */
	public interface StateListener
	{
		void onServerStateChanged(boolean found);
		void onClientStateChanged(boolean found);
	}
	
	private Context context = null;
	
	private Thread serverThread = null;
	/**
	 * Despite its name, this thread runs the TcpAcceptor on the stream socket; the BroadcastSender
	 * thread is started and owned by ServerLoop.
	 */
	private Thread broadcastThread = null;
	/**
	 * Set by ServerLoop once setup is done and cleared at teardown, unless a newer loop has
	 * replaced it.
	 */
	private Date serverStartTime = null;
    /**
     * ServerLoop holds stateLock during setup and teardown, and notifies lockNotifier after each
     * unlock so awaitUnlocked can recheck.
     */
    private final ReentrantLock stateLock = new ReentrantLock();
    private final Object lockNotifier = new Object();
	
	private DockShareManager manager = null;
	private DeviceInfo deviceInfo = null;
	
	/**
	 * Both ports stay at -1 whenever no socket is bound.
	 */
	private AtomicInteger serverPort;
	private AtomicInteger streamPort;
	private AtomicBoolean running;
	
	/**
	 * Weak keys keep a listener registered only while something else references it; the Boolean
	 * value is never read. Iterating the synchronized map requires holding its lock, which
	 * notifyListeners does.
	 */
	private final Map<StateListener, Boolean> listeners
		= Collections.synchronizedMap(new WeakHashMap<StateListener, Boolean>());
	
	/**
	 * Changed only through BroadcastSender.updateBroadcasting, which also fires the matching
	 * listener event.
	 */
	private boolean broadcasting = false;
	
	/**
	 * Only a weak reference is kept, so once no caller holds the server it can be collected and
	 * getInstance builds a new one.
	 */
	private static WeakReference<ShareServer> instance;
	
	/**
	 * Throttle for isIdleTooLong; only the check itself updates it.
	 */
	private Date lastIdleCheck = new Date();
	
	private ShareServer(Context context)
	{
		this.context = context;
		this.deviceInfo = DeviceInfo.getDeviceInfo(context);
		this.serverPort = new AtomicInteger(-1);
		this.streamPort = new AtomicInteger(-1);
		this.running = new AtomicBoolean(false);
		
		this.manager = DockShareManager.obtain(context);
	}
	
	/**
	 * The context matters only when a new instance is created; while one is still reachable, later
	 * arguments are ignored.
	 */
	public static synchronized ShareServer getInstance(Context context)
	{
		if (instance == null || instance.get() == null)
		{
			instance = new WeakReference<ShareServer>(new ShareServer(context));
		}
		
		return instance.get();
	}

	public static synchronized ShareServer peekInstance()
	{
		return (instance == null ? null : instance.get());
	}

	/**
	 * Polls isLocked() instead of acquiring the lock, waking on each notifyAll that ServerLoop
	 * sends after unlocking. Interrupts are swallowed and the wait goes on until the lock is free.
	 */
	private void awaitUnlocked()
	{
		synchronized (lockNotifier)
		{
			while (stateLock.isLocked())
			{
				try { lockNotifier.wait(); }
				catch (InterruptedException e) {}
			}
		}
	}
	
	public boolean isRunning() { return this.running.get(); }
	public boolean isBroadcasting() { return this.broadcasting; }
	public int getServerPort() { return this.serverPort.get(); }
	public int getStreamPort() { return this.streamPort.get(); }
	
	public Date getStartTime()
	{
		awaitUnlocked();
		// Returns a copy, so callers cannot change the stored start time.
		return (Date)(serverStartTime.clone());
	}
	
	/** True when start() has handed the server to a loop other than the calling thread. */
	private synchronized boolean isReplaced()
	{
		// After stop() has nulled serverThread, an ending loop is not counted as replaced, so it
		// still clears running and notifies listeners.
		return this.serverThread != null && this.serverThread != Thread.currentThread();
	}
	
	public void addListener(StateListener listener) { listeners.put(listener, true); }
	public void removeListener(StateListener listener) { listeners.remove(listener); }
	
	/**
	 * Synchronized with stop(), and does nothing while already running. Returns false and resets
	 * both ports to -1 when there is no local IP or either socket fails to bind.
	 */
	public synchronized boolean start()
	{
	    if (!isRunning())
	    {
	    	int port = 0;
	    	int streamPort = 0;
	        ServerSocket socket = null;
	        ServerSocket streamSocket = null;
	        InetAddress inetAddress = WifiUtils.getLocalIpAddress(this.context);
	        
	        if (inetAddress == null)
	        {
	        	return false;
	        }
	
	        boolean haveSockets = false;
	        
	        try
	        {
	        	socket = new ServerSocket(0);
	        	// The 3-second accept timeout lets both loops wake regularly to notice an
	        	// interrupt from stop().
	        	socket.setSoTimeout(3000);
	        	port = socket.getLocalPort();
	        	this.serverPort.set(port);

	        	streamSocket = new ServerSocket(0);
	        	streamSocket.setSoTimeout(3000);
	        	streamPort = streamSocket.getLocalPort();
	        	this.streamPort.set(streamPort);
	        	
	        	haveSockets = true;
	        }
	        catch (IOException e) { e.printStackTrace(); }
	        
	        // No port assigned, can't start
	        if (!haveSockets)
	        {
	    		IoUtils.closeQuietly(socket);
	    		IoUtils.closeQuietly(streamSocket);
	    		this.serverPort.set(-1);
	    		this.streamPort.set(-1);
	    		return false;
	        }
	
    		// The stream socket goes to the low-latency acceptor; the request socket goes to
    		// ServerLoop, which also announces its port.
    		this.broadcastThread = new Thread(new TcpAcceptor(streamSocket));
	        this.broadcastThread.start();
	        this.serverThread = new Thread(new ServerLoop(socket));
	        this.serverThread.start();
	        // running turns true before ServerLoop finishes its setup, so isRunning() can be true
	        // while stateLock is still held.
	        this.running.set(true);
	    }
    
	    return isRunning();
	}
	
	/**
	 * Only interrupts the loops; they notice within one accept timeout (up to 3 seconds) and then
	 * close their own sockets and pools. running turns false at once, before that teardown ends.
	 * Exceptions from the data source callback are ignored.
	 */
	public synchronized void stop()
	{
        if (this.serverThread != null)
    	{
            this.serverThread.interrupt();   
            this.serverThread = null;
    	}
		
        if (this.broadcastThread != null)
        {
            this.broadcastThread.interrupt();
            this.broadcastThread = null;
        }
		
        try { this.manager.getDataSource().onServerStopped(); }
        catch (Exception e) {}
        
        this.running.set(false);
    }
	
	/**
	 * Event codes: 0 server up, 1 server down, 2 broadcasting stopped, 3 broadcasting started.
	 * message is not used. Delivery is posted to the main looper, so callers on worker threads
	 * never block on listeners.
	 */
	private void notifyListeners(final int event, final String message)
	{
		if (this.listeners.size() > 0)
		{
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{
				public void run()
				{
					synchronized(listeners)
					{
						for (StateListener listener : listeners.keySet())
						{
							switch (event)
							{
							case 0:
								listener.onServerStateChanged(true);
								break;
							case 1:
								listener.onServerStateChanged(false);
								break;
							case 2:
								listener.onClientStateChanged(false);
								break;
							case 3:
								listener.onClientStateChanged(true);
								break;
							}	
						}
					}
				}
			});
		}
	}
	
	/**
	 * Does real work at most once per minute and returns false between checks. The idle basis is
	 * the later of the data source's last activity and the last accepted connection. Example:
	 * limit 15, activity 10 minutes ago, connection 20 minutes ago gives basis = activity and
	 * minutesIdle 10, so false. Integer division counts 14m59s as 14. Any exception is printed and
	 * treated as not idle.
	 */
	private boolean isIdleTooLong(Context context, Date lastConnectionTime)
	{
		Date lastActivityTime = null;
		Date basisTime = null;
		long msIdle = (new Date()).getTime() - this.lastIdleCheck.getTime();
		
		// Don't check more often than once a minute
		if (msIdle > 60000)
		{
			this.lastIdleCheck = new Date();
			
			try
			{
				int shutdownMinutes = SettingsActivity.getShutdownMinutes(context);
				
				// A non-positive setting disables the idle check
				if (shutdownMinutes <= 0)
					return false;
				
				lastActivityTime = this.manager.getDataSource().getLastActivityTime();
				
				basisTime = lastActivityTime.compareTo(lastConnectionTime) > 0
					? lastActivityTime
					: lastConnectionTime;
				int minutesIdle = (int)(((new Date()).getTime() - basisTime.getTime()) / 60000);
				
				if (minutesIdle >= shutdownMinutes)
					return true;
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		
		return false;
	}
	
	/**
	 * Art requests are checked in the fixed order album, playlist, artist, and the first match
	 * wins even if several are listed. Anything else goes to processRequest, whose text result is
	 * encoded as UTF-8.
	 */
	public byte[] handleRequest(String messageIn)
	{
		byte[] result;

		ServerRequest request = ServerRequest.fromJSONString(manager, messageIn);
		
		if (request.requestList.contains(ServerRequest.REQ_GET_ALBUM_ART))
			result = AlbumArt.createScaled(request.id, request.albumArtWidth, request.albumArtHeight,
				DocknShareApplication.getAppContext()).serialize();
		else if (request.requestList.contains(ServerRequest.REQ_GET_PLAYLIST_ART))
			result = AlbumArt.createGridArt(request.id, request.albumArtWidth, request.albumArtHeight,
					DocknShareApplication.getAppContext()).serialize();
		else if (request.requestList.contains(ServerRequest.REQ_GET_ARTIST_ART))
			result = AlbumArt.createCollageArt(request.id, request.albumArtWidth, request.albumArtHeight,
					DocknShareApplication.getAppContext()).serialize();
		else
			result = request.processRequest(this.context, this).toString().getBytes(Charset.forName("UTF-8"));
		
		return result;
	}
	
	/**
	 * Accepts connections on the stream socket and handles each one as a single low-latency
	 * exchange.
	 */
	class TcpAcceptor implements Runnable
	{
		private ServerSocket serverSocket = null;
		private ThreadPoolExecutor workers;
		
		public TcpAcceptor(ServerSocket serverSocket)
		{
			this.serverSocket = serverSocket;
		}

		@SuppressLint("InlinedApi")
		public void run()
		{
			android.os.Process.setThreadPriority(Threads.getHighPriority());
			
			ensureExecutor();
			
			Socket clientSocket = null;
			
			while (!Thread.interrupted())
			{
				try
				{
					clientSocket = this.serverSocket.accept();
					// Hand the connection to a worker thread
					this.workers.submit(new ClientHandler(clientSocket, true));
					// Cleared so a later exception's close cannot touch a socket that a worker now
					// owns.
					clientSocket = null;
				}
				catch (SocketTimeoutException e) { continue; }
				catch (RejectedExecutionException e)
				{
					e.printStackTrace();
					IoUtils.closeQuietly(clientSocket);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					IoUtils.closeQuietly(clientSocket);
				}
			}
			
			// Once interrupted, closes the listening socket, and shutdownNow interrupts any
			// running handlers.
			IoUtils.closeQuietly(this.serverSocket);
			shutdownExecutor();
		}
		
		private synchronized void ensureExecutor()
		{
			// The first 5 tasks get core threads and the next 10 wait in the queue. After that, up
			// to 5 more threads start, so a 21st concurrent connection is rejected and closed.
			if (this.workers == null)
				this.workers = new ThreadPoolExecutor(5, 10,
					30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(10));
		}
		
		private synchronized void shutdownExecutor()
		{
			if (this.workers != null)
			{
				this.workers.shutdownNow();
				this.workers = null;
			}
		}
	}
	
	/**
	 * Accepts request connections, owns the announcement thread and the wake and Wi-Fi locks, and
	 * ends the server after too long idle.
	 */
	class ServerLoop implements Runnable
	{
		private ServerSocket serverSocket = null;
		private ThreadPoolExecutor workers;
		
		public ServerLoop(ServerSocket serverSocket)
		{
			this.serverSocket = serverSocket;
		}
		
		@SuppressLint("InlinedApi")
		public void run()
		{
			android.os.Process.setThreadPriority(Threads.getLowPriority());
			// Held through setup so getStartTime waits until serverStartTime is assigned.
			ShareServer.this.stateLock.lock();
			
			// Announces the request port captured now; the stream port is not part of the
			// announcement.
			BroadcastSender sender = new BroadcastSender(ShareServer.this.serverPort.get());
			Thread senderThread = new Thread(sender);
			senderThread.start();

			// Acquire a partial wakelock to prevent the CPU from sleeping
			PowerManager pm = (PowerManager)ShareServer.this.context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "musicServiceWakeLock");
			wakeLock.acquire();

			// Acquire a wifi lock
			WifiManager wifiManager = (WifiManager)ShareServer.this.context.getSystemService(Context.WIFI_SERVICE);
			// The high-performance Wi-Fi mode is used only from API level 12, where it exists.
			int wifiLockType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
				? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(wifiLockType, "musicServiceLock");
			wifiLock.acquire();
			
			ensureExecutor();
			ShareServer.this.serverStartTime = new Date();
			notifyListeners(0, null);
			// Unlocking only after the start time is set and listeners are notified, then waking
			// waiters, keeps getStartTime from seeing a null time during setup.
			ShareServer.this.stateLock.unlock();
			synchronized (ShareServer.this.lockNotifier) { ShareServer.this.lockNotifier.notifyAll(); }
			
			Socket clientSocket = null;
			// Time of the last accepted connection, used as one idle basis.
			Date lastTime = new Date();
			
			ShareServer.this.context.startService(
				new Intent(ShareServer.this.context, SharedDeviceService.class).setAction("Server_Starting"));

			while (!Thread.interrupted())
			{
				try
				{
					clientSocket = this.serverSocket.accept();
					// Hand the connection to a worker thread
					this.workers.submit(new ClientHandler(clientSocket));
					clientSocket = null;
					lastTime = new Date();
					// A successful accept skips the idle check for this pass.
					continue;
				}
				catch (SocketTimeoutException e) {}
				catch (RejectedExecutionException e)
				{
					e.printStackTrace();
					IoUtils.closeQuietly(clientSocket);
					continue;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					IoUtils.closeQuietly(clientSocket);
					continue;
				}
				
				// Idle check only runs after an accept timeout
				if (isIdleTooLong(ShareServer.this.context, lastTime))
				{
					// Stops the stream acceptor too, unless stop() has already ended this loop
					synchronized (ShareServer.this) { if (!Thread.currentThread().isInterrupted()) stop(); }
					break;
				}
			}
			
			// A loop that a later start() replaced leaves the new server's state alone
			synchronized (ShareServer.this) { if (!isReplaced()) ShareServer.this.running.set(false); }
			
			// Locked again so getStartTime waits while teardown clears the start time.
			ShareServer.this.stateLock.lock();
			boolean replaced = isReplaced();
			
            // Elapsed sharing time, currently unused
            if (ShareServer.this.serverStartTime != null)
            {
            	Date now = new Date();
            	long shareTimeMs = now.getTime() - ShareServer.this.serverStartTime.getTime();
            }
       
            // A replaced loop leaves the newer server's start time and listener state alone.
            if (!replaced)
            	ShareServer.this.serverStartTime = null;
            
    		IoUtils.closeQuietly(this.serverSocket);
            // Ending the announcement thread makes it report broadcasting false on its way out.
            senderThread.interrupt();
			shutdownExecutor();
			if (!replaced)
				notifyListeners(1, null);
			
			ShareServer.this.stateLock.unlock();
			synchronized (ShareServer.this.lockNotifier) { ShareServer.this.lockNotifier.notifyAll(); }
			
			// Wake and Wi-Fi locks are released last, after waiters have been woken.
			if (wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		
		private void ensureExecutor()
		{
			if (this.workers == null)
				this.workers = new ThreadPoolExecutor(5, 10,
					30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		}
		
		private void shutdownExecutor()
		{
			if (this.workers != null)
			{
				this.workers.shutdownNow();
				this.workers = null;
			}
		}
	}

	/**
	 * Serves one client socket: low-latency handlers answer a single message, while request
	 * handlers keep the connection alive until a read times out or fails.
	 */
	class ClientHandler implements Runnable
	{
		private Socket clientSocket;
		private boolean lowLatency = false;
		
		public ClientHandler(Socket clientSocket) { this.clientSocket = clientSocket; }
		public ClientHandler(Socket clientSocket, boolean lowLatency)
		{
			this.clientSocket = clientSocket;
			this.lowLatency = lowLatency;
		}
		
		public void run()
		{
			// High priority for broadcast streaming,
			// low for normal request/response
			if (this.lowLatency)
				android.os.Process.setThreadPriority(Threads.getHighPriority());
			else
				android.os.Process.setThreadPriority(Threads.getLowPriority());
			
			Date lastProcessed = new Date();
			
			// Response buffers and client streams
			BufferedInputStream clientIn = null;
			int ok = 0;
            BufferedOutputStream output = null;
            // 5 seconds for low-latency exchanges, raised to 30 seconds below for keep-alive
            // connections.
            int idleTimeout = 5000;

            try
            {
    	        // Set the socket read timeout
    	        this.clientSocket.setSoTimeout(5000);

            	// Low latency uses a small receive buffer and a large send buffer, since it mostly
            	// sends data.
            	this.clientSocket.setReceiveBufferSize(this.lowLatency ? 1024 : 65536);
            	this.clientSocket.setSendBufferSize(this.lowLatency ? 110592 : 65536);
    	        
    	        clientIn = new BufferedInputStream(this.clientSocket.getInputStream());
    	        output = new BufferedOutputStream(this.clientSocket.getOutputStream());
    	        ok = 1;
            }
            catch (Exception e)
            {
            	e.printStackTrace();
        		IoUtils.closeQuietly(clientIn);
        		IoUtils.closeQuietly(output);
        		IoUtils.closeQuietly(this.clientSocket);
            }

            // Setup failed and the socket is already closed, so there is nothing to serve.
            if (ok == 0)
            {
            	this.clientSocket = null;
            	return;
            }
            
            // Longer message timeout for keep-alive connections
            if (!this.lowLatency)
            	idleTimeout = 30000;
            
            boolean active = true;
            
            while (active)
            {
                try
                {
					// Any exception, a timeout included, ends the loop, and the connection is then
					// closed.
					String message = MessageCodec.readMessage(clientIn, idleTimeout, 2);
                    byte[] response = handleRequest(message);
                    
					output.write(response);
	                output.flush();
                }
        		catch (SocketTimeoutException e) { active = false; }
        		catch (InterruptedException e) { active = false; }
                catch (IOException e) { active = false; e.printStackTrace(); }
                catch (Exception e) { active = false; e.printStackTrace(); }

                // Don't allow for keep-alives for the low-latency socket
                if (this.lowLatency)
                	active = false;
            }

    		IoUtils.closeQuietly(clientIn);
    		IoUtils.closeQuietly(output);
    		IoUtils.closeQuietly(this.clientSocket);
		}
	}
	
	/**
	 * Sends the device's announcement packet as a UDP broadcast about once a second, passing
	 * toPacket the server port and the fixed value 5616.
	 */
	class BroadcastSender implements Runnable
	{
		private int port = 0;
		
		private InetAddress broadcastAddress = null;
		private DatagramSocket socket = null;
		private DatagramPacket packet = null;
		
		public BroadcastSender(int port)
		{
			this.port = port;
		}
		
		/**
		 * Fires a listener event only when the state actually changes, so repeated successes or
		 * failures stay silent.
		 */
		private void updateBroadcasting(boolean broadcasting)
		{
    		if (broadcasting != ShareServer.this.broadcasting)
    		{
				ShareServer.this.broadcasting = broadcasting;
				notifyListeners(broadcasting ? 3 : 2, null);
    		}
		}
		
		public void run()
		{
			// Lowest priority for the broadcast loop
			android.os.Process.setThreadPriority(Threads.getLowestPriority());

			// Create the broadcast socket
			try
			{
				this.socket = new DatagramSocket();
				this.socket.setBroadcast(true);
			}
			catch (IOException e) { e.printStackTrace(); }

			// Raw socket creation failed - nothing more to do
			if (this.socket == null)
				return;
			
			// Address and packet are rebuilt every 20 sends
			int iterations = 0;
			
			while (!Thread.interrupted())
			{
				try
				{
					// The address and packet are rebuilt every 20 sends (about 20 seconds), so a
					// changed broadcast address is picked up, and also when either is still null.
					if (iterations >= 20 ||
							this.broadcastAddress == null || this.packet == null)
					{
						this.broadcastAddress = WifiUtils.getBroadcastAddress(ShareServer.this.context);
						this.packet = deviceInfo.toPacket(this.port, 
							this.broadcastAddress, 5616);

						iterations = 0;
					}
					
					this.socket.send(this.packet);
					updateBroadcasting(true);
					iterations++;
				}
				catch (IOException e)
				{
					// A failed send reports not broadcasting; the next successful send reports it
					// again.
					updateBroadcasting(false);
					e.printStackTrace();
				}
				
				try {
					// Send about once a second
					Thread.sleep(1000);
				} catch (InterruptedException e) { break; }
			}

			updateBroadcasting(false);			
			this.socket.close();
		}
	}
}
