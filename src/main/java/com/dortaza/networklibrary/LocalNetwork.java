/*
 * Connects an Android activity to two local-network transports: IP peer discovery, and Bluetooth
 * RFCOMM text messaging. IP peers are found in two ways: ClientThread probes candidate addresses
 * supplied through AddIP, and BroadcastThread collects the senders of a fixed UDP payload. Both
 * feed availableIP, which GetIP reads back. For Bluetooth, AcceptThread accepts incoming sockets
 * and ConnectThread opens outgoing ones, and both hand the socket to connected(), which starts one
 * ConnectedThread per NetworkUser. ConnectedThread decodes each read into receivedMessagesList for
 * GetMessage and encodes outgoing bytes in write() for SendMessage, with user and queue changes
 * mostly made under the LocalNetwork instance lock.
 */
package com.dortaza.networklibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LocalNetwork 
{	
	private boolean logEnabled = false;

	/**
	 * Serves as the log tag and also, through broadcastMessage, as the UDP discovery payload, so
	 * changing it changes what BroadcastThread accepts and what SendLanBroadcast sends.
	 */
	private static final String TAG = "zariki";

    /**
     * AcceptThread listens under these service UUIDs and names and ConnectThread connects to them,
     * so both ends must use the same pair for a secure or insecure link to meet.
     */
    private static final UUID MY_UUID_SECURE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    private static final UUID MY_UUID_INSECURE = UUID.fromString("ace255c0-200a-11e0-ac64-0800200c9a66");
    private static final String NAME_SECURE = "BTSecure";
    private static final String NAME_INSECURE = "BTInsecure";

    /**
     * TCP port that ClientThread probes on every candidate address.
     */
    private int connectPort = 13000;
    /**
     * Passed to Socket.connect in milliseconds, so a candidate that never answers holds the scan
     * for this long before the next candidate is tried.
     */
    private int connectTimeout = 100;
    private int connectSleepTimeout = 10;
    /**
     * BroadcastThread binds this UDP port and SendLanBroadcast sends to it, so both ends must
     * agree on it.
     */
    private int BROADCAST_PORT = 50009;

    /**
     * Candidates written by AddIP and read by ClientThread.
     */
    private List<String> findClients = new ArrayList<String>();
    /**
     * Synchronized because ClientThread and BroadcastThread add to it from their own threads while
     * GetIP copies it.
     */
    private List<String> availableIP = Collections.synchronizedList(new ArrayList<String>());
    // per-byte bit rotation amounts used to encode messages
    private byte rotationKey[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private BluetoothAdapter mAdapter = null;
    /**
     * Filled by bReceiver during discovery and cleared by StartDiscovery; pairedDevices caches the
     * bonded set and is refreshed by GetPairedDevices or loaded lazily by GetDeviceByAddr.
     */
    private Set<BluetoothDevice> discoveredDevices = new HashSet<BluetoothDevice>();
    private Set<BluetoothDevice> pairedDevices;

	/**
	 * AcceptThread loops keep running only while listenState is STATE_LISTEN; sendState reports
	 * the outcome of the latest SendMessage.
	 */
	private int listenState;
	private int sendState;

    // Users with a bluetooth connection or connection attempt
    private List<NetworkUser> availableUsers = new ArrayList<NetworkUser>();

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    /**
     * Set by ForceDisconnectDevice and by a failed ConnectThread; a read failure in
     * ConnectedThread sets STATE_NONE instead.
     */
    public static final int STATE_DISCONNECTED = 4;


    /**
     * A SendMessage that finds a connected user moves from BEGIN to DELIVERED or FAILURE within
     * the same call, because write runs on the caller's thread.
     */
    public static final int SEND_STATE_WAITING = 0;       // we're doing nothing
    public static final int SEND_STATE_BEGIN = 1;
    public static final int SEND_STATE_DELIVERED = 2; // message written to the stream
    public static final int SEND_STATE_FAILURE = 3;  // message could not be sent

	public UnityPlayerActivity activity;
	

    /**
     * Created lazily by StartBluetoothListener and set back to null by CloseAndDisposeListeners,
     * so the next start builds fresh server sockets.
     */
    private AcceptThread mSecureAcceptThread;
    private AcceptThread mInsecureAcceptThread;

    /**
     * Queue of "address%text" entries: ConnectedThread appends to it and GetMessage removes
     * entries oldest first, both under the LocalNetwork lock.
     */
    private List<String> receivedMessagesList = new ArrayList<String>();
    
    /**
     * mAdapter is null on hardware without Bluetooth; BluetoothSupported reports that, and callers
     * need to check it before using the discovery and pairing methods, which call mAdapter
     * directly.
     */
    public LocalNetwork(UnityPlayerActivity activity)
    {
       	this.activity = activity;
	   	mAdapter = BluetoothAdapter.getDefaultAdapter();
	   	listenState = STATE_NONE;
	   	sendState = SEND_STATE_WAITING;
	   	restartSockets = true;
	   	receiverBroadcast = null;
   }
    
   /**
    * Clears both the candidates and the results, so call it before adding a new candidate set with
    * AddIP and running Scan; otherwise earlier scan and broadcast results still show up in GetIP.
    */
   public void InitIP()
   {
	   findClients.clear();
	   availableIP.clear();
   }
           
   public void AddIP(String ip)
   {
	   findClients.add(ip);
   }

   /**
    * Returns a copy, so later additions by the scan or broadcast threads do not change an array
    * already returned.
    */
   public String[] GetIP()
   {
	   String[] arr = new String[availableIP.size()];
	   availableIP.toArray(arr);
	   return arr;
   }

   public void SetLogEnable(boolean _enableLog)
   {
	   logEnabled = _enableLog;
   }
   
   public void SetConnectTimeout(int timeOut)
   {
	   connectTimeout = timeOut;
   }
       
   public void SetConnectPort(int port)
   {
	   connectPort = port;
   }

   public void SetSleepTimeOut(int sleepTM)
   {
	   connectSleepTimeout = sleepTM;   
   }

   /**
    * Only clears the flag. ClientThread checks it before each candidate, so a probe already in
    * progress still runs up to connectTimeout.
    */
   public void StopScan()
   {
	   scanStarted = false;
   }   
       
   /**
    * Starts at most one ClientThread: the flag is set here before the thread starts and is cleared
    * by the thread when its loop ends. With no candidates, nothing starts and only a log line is
    * written.
    */
   public void Scan()
   {			
		if (scanStarted == false)
		{
	       if (findClients.size() == 0)
	       {
	    	   if (logEnabled)
	    		   Log.i(TAG, "nothing scan");
	       }
	       else
	       {
	    	   scanStarted = true;
		       Thread clientThread = new Thread(new ClientThread());
		       clientThread.start();
	       }
		}
   }
   
   private boolean restartSockets;
   
   /**
    * Cancelling first closes the old thread's socket, which ends its blocking receive, so at most
    * one receiver thread is tracked in receiverBroadcast.
    */
   public void StartBroadcastReceiver()
   {
	   if (receiverBroadcast != null)
	   {
		   receiverBroadcast.cancel();
		   receiverBroadcast = null;
	   }

	   receiverBroadcast = new BroadcastThread();
       receiverBroadcast.start();
       
   }

   public void StopBroadcastReceiver()
   {
	   if (receiverBroadcast != null)
	   {
	       receiverBroadcast.cancel();
		   receiverBroadcast = null;
	   }
   }



   /**
    * Despite the name, it returns InterfaceAddress.toString() for every address of every
    * interface, with no filter by address family. Any exception ends the walk and returns the
    * entries gathered so far.
    */
   public String [] GetIPv4Interfaces()
   {
	   if (logEnabled)
		   Log.i(TAG, "GetIPv4Interfaces");

   	  List<String> interfaceList = new ArrayList<String>();   	  
   	  try
   	  {
	   	  Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
	   	  while (nifs.hasMoreElements())
	   	  {
	   		NetworkInterface nif = nifs.nextElement();
	   		List<InterfaceAddress> addrs = nif.getInterfaceAddresses();
	   		for (InterfaceAddress addr : addrs)
	   		{
	   			interfaceList.add(addr.toString());
			   	if (logEnabled)
			   	{
				   Log.i(TAG, "interface address: " + addr.toString());
		           Log.i(TAG, "interface mask: " + addr.getNetworkPrefixLength());
		           InetAddress br = addr.getBroadcast();
	               if (br != null)
		           	 Log.i(TAG, "interface broadcast: " + br.toString());
			   	}
	   		}
	   	  }  
	
       }
       catch(Exception e)
       {
    	   if (logEnabled)
    	    Log.i(TAG, "get interfaces exception : " + e.getMessage());
	   }
   	  
   	  String [] arr = new String[interfaceList.size()];
   	  interfaceList.toArray(arr);
  	  
   	  return arr;
   }   
   
   public boolean BluetoothSupported()
   {
   	  return  mAdapter != null;
   }
   
   public boolean BluetoothIsEnabled()
   {
   	  return  BluetoothSupported() ? mAdapter.isEnabled() : false;
   }
   
   /**
    * Returns the adapter's own result for enable or disable, and false when there is no adapter.
    */
   public boolean SetBluetoothEnable(boolean enable)
   {
   	  if (BluetoothSupported() == false)
   		  return false;
   	  
   	  if (enable)
   		  return  mAdapter.enable();
   	  else
   		  return  mAdapter.disable();
   }
   
   public String GetBluetoothAdapterDeviceAddr()
   {
	  String deviceAddress;
	  // From API 23 the address comes from the secure setting "bluetooth_address" instead of the
	  // adapter.
	  if (Build.VERSION.SDK_INT >= 23) 
	  {
	     deviceAddress = Settings.Secure.getString(activity.getContentResolver(), "bluetooth_address");
	  }
	  else
	  {
	     deviceAddress = mAdapter.getAddress();
	  }
	  
	  return deviceAddress;
   }

   /**
    * Registered by StartDiscovery for ACTION_FOUND and unregistered by CancelDiscovery; the set
    * keeps each found device once even when it is reported repeatedly.
    */
   final BroadcastReceiver bReceiver = new BroadcastReceiver(){
	   @Override
	   public void onReceive(Context context, Intent intent)
	   {
		   String action = intent.getAction();
		   if(BluetoothDevice.ACTION_FOUND.equals(action))
		   {
			   BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			   if (!discoveredDevices.contains(device))
			   {
				   discoveredDevices.add(device);
			   }
			   if (logEnabled)
				   Log.i(TAG, device.getName() + "  :  " + device.getAddress());
		   }
	   }
	
   };
   
   /**
    * Set by Scan, cleared by StopScan or by ClientThread when it finishes, and read by the
    * ClientThread loop condition.
    */
   public boolean scanStarted;
   
   
   /**
    * Maps adapter states to this class's numbers: off gives 1, on gives 2, turning off gives 3,
    * turning on gives 4, and an unknown state or a missing adapter gives 0. For example,
    * BluetoothAdapter.STATE_ON returns 2.
    */
   public int GetBluetoothState()
   {
   	 if (BluetoothSupported() == false)
   		 return STATE_NONE;
   	 
   	 int state = mAdapter.getState();
   	 switch (state)
   	 {
   	 case BluetoothAdapter.STATE_OFF:
   		state = 1; 
		break;
   	 case BluetoothAdapter.STATE_TURNING_OFF:
		state = 3;
	    break;
	 case BluetoothAdapter.STATE_ON:
		state = 2; 
		break;
	 case BluetoothAdapter.STATE_TURNING_ON:
		state = 4;
		break;
	 default:
		state = STATE_NONE;
		break;
	 }

   	  return  state;
   }
   
   /**
    * Index of the candidate being probed: with 10 candidates it runs from 0 to 9 and stays at the
    * last index tried after the scan ends or stops.
    */
   public int currentProgress;
   
   public class ClientThread implements Runnable
   {

      @Override
      public void run()
      {
    	  	int i = 0;
    	  	// The count is taken once, so candidates added while the scan is running are not
    	  	// probed.
    	  	int cnt = findClients.size();
       		if (logEnabled)
       		   Log.i(TAG, "client scan thread started on connectTimeout:" + connectTimeout + "/sleep timeout:" + connectSleepTimeout);
       		for(i = 0; i < cnt && scanStarted; i++)
       		{
       		    currentProgress = i;
       		    try 
    		    {
    		        // A completed TCP connect within connectTimeout marks the address available;
    		        // the socket is then closed straight away.
    		        Socket soc1 = new Socket();
    				SocketAddress addr = new InetSocketAddress(InetAddress.getByName(findClients.get(i)), connectPort);
    				soc1.connect(addr, connectTimeout);
    				availableIP.add(findClients.get(i));
    		        soc1.close();
    		    }
    		    catch (SocketTimeoutException e) 
    		    {
                    // A timeout means nothing answered within connectTimeout, so the address is
                    // not added.
                    if (logEnabled)
                 	   Log.e(TAG, "scan SocketTimeoutException: " + e.getMessage());
    		    }
    		    catch (IOException e) 
    		    {
    		        // Any other IOException, such as a refused connection, still counts the
    		        // address as available. SocketTimeoutException is a subclass of IOException,
    		        // so its catch must come first to keep timed-out addresses out.
    		        availableIP.add(findClients.get(i));
                    if (logEnabled)
                 	   Log.e(TAG, "scan IOException: " + e.getMessage());
    		    }
    		    catch (IllegalBlockingModeException e) 
    		    {
                    if (logEnabled)
                 	   Log.e(TAG, "scan IllegalBlockingModeException: " + e.getMessage());
    		    }
    		    catch (IllegalArgumentException e) 
    		    {
                    if (logEnabled)
                 	   Log.e(TAG, "scan IllegalArgumentException: " + e.getMessage());
    		    }
            }

            // Cleared so that a later Scan can start a new thread.
            scanStarted = false;
    	
        	if (logEnabled)
              Log.i(TAG, "client scan thread stopped");
      }

   }

   /**
    * Each entry has the form "name*address*flag", where flag is 1 for BOND_BONDED and 0 otherwise.
    * The call also refreshes the pairedDevices cache that GetDeviceByAddr uses.
    */
   public String [] GetPairedDevices()
   {
	 if (logEnabled)
		 Log.i(TAG, "GetPairedDevices");

	 List<String> deviceList = new ArrayList<String>();
   	 pairedDevices = mAdapter.getBondedDevices();   	 
    	
	 for (BluetoothDevice device : pairedDevices) 
	 {
		String str = device.getName() 
				+ "*" + device.getAddress()
				+ "*" + ((device.getBondState() == BluetoothDevice.BOND_BONDED) ? "1" : "0");   		  
		deviceList.add(str);
	 }     

   	 String [] arr = new String[deviceList.size()];
   	 deviceList.toArray(arr);
  	 return arr;   
   }

   public String [] GetDiscoveredDevices()
   {
	 if (logEnabled)
		 Log.i(TAG, "GetDiscoveredDevices");

	 // Uses the same "name*address*flag" format as GetPairedDevices; a device with no name gives
	 // "null" as the first field through string concatenation.
	 String [] arr = new String[discoveredDevices.size()];
	 int i = 0;
	 for (BluetoothDevice device : discoveredDevices) 
	 {
		 String str = device.getName() 
					+ "*" + device.getAddress()
					+ "*" + ((device.getBondState() == BluetoothDevice.BOND_BONDED) ? "1" : "0");   		  
		 arr[i++] = str;
	 }  
   	 return arr;   
   }

   public void StartDiscovery()
   {
	 // Runs only when no discovery is active: it clears old results, starts discovery and
	 // registers bReceiver. A repeat call during discovery keeps the current set.
	 if (mAdapter.isDiscovering() == false)
	 {
		 discoveredDevices.clear();
	   	 mAdapter.startDiscovery();
	   	 activity.registerReceiver(bReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
	 }
   }

   public void CancelDiscovery()
   {
	 if (mAdapter.isDiscovering())
	 	 mAdapter.cancelDiscovery();
	 
	 // unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
	 // example when CancelDiscovery is called without StartDiscovery, so that exception is
	 // ignored.
	 try { activity.unregisterReceiver(bReceiver); } catch (IllegalArgumentException e){}
   }

   public boolean IsDiscovering()
   {
	 return mAdapter.isDiscovering();
   }
   
   // Bluetooth part
   
   public boolean StartBluetoothListener()
   {
	 // Drops every existing user, then starts listening only when Bluetooth is enabled.
	 // listenState must be STATE_LISTEN before the threads start, or their loops exit at once.
	 // Threads are created only when the fields are null, so a second call keeps the first
	 // threads. Returns true once listening has been set up.
	 boolean result = false;
	 DisconnectAllUsers();
	 
  	 if (BluetoothIsEnabled() == false)
	 {
		 if (logEnabled)
	   	 {
  			 Log.w(TAG, "cannot start bluetooth listener, please enable bluetooth");
	   	 }
  	 }
     else
     {
    	// restartSockets is set true in the constructor and is not changed anywhere in this class.
    	if (restartSockets)
    	{
            listenState = STATE_LISTEN;
	        // Start the threads that listen on the secure and insecure server sockets
            if (mSecureAcceptThread == null)
            {
        	    mSecureAcceptThread = new AcceptThread(true);
                mSecureAcceptThread.start();
            }

            if (mInsecureAcceptThread == null)
            {
                mInsecureAcceptThread = new AcceptThread(false);
                mInsecureAcceptThread.start();
            }

            result = true;
    	}
     }
	 
 	 return result;
   }

   /**
    * Under the instance lock, cancels each user's ConnectThread, which closes its socket, and
    * ConnectedThread, which closes its streams and socket, then empties the list so address
    * lookups find no users.
    */
   private void DisconnectAllUsers()
   {
	  synchronized (this) 
	  {
		for (NetworkUser user : availableUsers)
		{
		   if (user.mConnectThread != null)
		   {
			    user.mConnectThread.cancel();
		        user.mConnectThread = null;
		   }

		   if (user.mConnectedThread != null)
		   {
			    user.mConnectedThread.cancel();
			    user.mConnectedThread = null;
		   }
		}	

		availableUsers.clear();
	  }
   }

   public void CloseAndDisposeListeners()
   {
  	 if (logEnabled)
	     Log.i(TAG, "CloseAndDisposeListeners");
        
     DisconnectAllUsers();
	 // listenState is set to NONE before the server sockets close, so an AcceptThread whose accept
	 // returns a socket at that moment still leaves its loop on the next check.
	 listenState = STATE_NONE;
       
     if (mSecureAcceptThread != null) 
     {
    	mSecureAcceptThread.cancel();
    	mSecureAcceptThread = null;
     }

     if (mInsecureAcceptThread != null) 
     {
    	mInsecureAcceptThread.cancel();
       	mInsecureAcceptThread = null;
     }
          
   }

   /**
    * Matches by substring, checking discovered devices before paired ones, and the first hit wins.
    * For example, "AB:CD" matches any address that contains it. The bonded set is loaded only when
    * no earlier call cached it.
    */
   private BluetoothDevice GetDeviceByAddr(String deviceAddr)
   {
	  if (logEnabled)
		  Log.i(TAG, "try find device with deviceID " + deviceAddr);
	  
	  for (BluetoothDevice dev : discoveredDevices) 
	  {
		if (dev.getAddress().contains(deviceAddr))
			return dev;
	  }

	  if (pairedDevices == null)
		  pairedDevices = mAdapter.getBondedDevices();

	  if (pairedDevices != null)
	  {
	    for (BluetoothDevice dev : pairedDevices) 
	    {
	  	  if (dev.getAddress().contains(deviceAddr))
	  		return dev;
	    }
	  }

       return null;
   }
   
   public String GetDeviceNameByAddr(String deviceAddr)
   {
	  BluetoothDevice device = GetDeviceByAddr(deviceAddr);
      // Returns an empty string when no device matches.
      return device == null ? "" : device.getName();
   }

   public int GetSendMessageState()
   {
       return sendState;
   }
   
   public void SendMessage(String deviceAddr, String msg)
   {
	 // Looks the user up with the same substring match as GetNetworkUserByDeviceAddr; a missing
	 // user sets FAILURE without ever reaching BEGIN.
	 NetworkUser user = GetNetworkUserByDeviceAddr(deviceAddr);
	 
	 if (user == null)
	 {
	      if (logEnabled)
	    	  Log.i(TAG, "cannot find user with deviceAddr " + deviceAddr);
		  sendState = SEND_STATE_FAILURE;
	 }
	 else
	 {
	     ConnectedThread r;
		 // getBytes returns a fresh array in the platform default charset, which matches the new
		 // String in ConnectedThread.run; write encodes this array in place.
		 byte[] buffer = msg.getBytes();
		 sendState = SEND_STATE_BEGIN;

	     if (logEnabled)
			Log.i(TAG, "send message: " + msg);
	     
		 synchronized (this) 
		 {
		    // Only a user in STATE_CONNECTED can send; a user still in STATE_CONNECTING fails at
		    // once instead of waiting. The write itself happens outside the lock, so a slow stream
		    // does not block AcceptThread or connected().
		    if (user.mState != STATE_CONNECTED)
		    {
				  sendState = SEND_STATE_FAILURE;
			      if (logEnabled)
			    	  Log.i(TAG, "cannot write message to user: " + user.deviceAddr + " : mState = " + user.mState);
		    	  return;
		    }
		    r = user.mConnectedThread;
		 }
		 
		 if (r == null)
		 {
			 sendState = SEND_STATE_FAILURE;
		     if (logEnabled)
		    	 Log.i(TAG, "(cannot write to user(' + user.deviceAddr + ').mConnectedThread = null : mState = " + user.mState);
		 }
		 else
		 {
            // Perform the write unsynchronized
            r.write(buffer);
		 }
	 }
   }

   /**
    * Returns the oldest queued entry, or an empty string when the queue is empty, so callers poll
    * it repeatedly.
    */
   public String GetMessage()
   {
	   String result = "";
	   synchronized (this) 
	   {
		   if (receivedMessagesList.size() > 0)
		   {
		      result = receivedMessagesList.remove(0);
	       }
	   }

	   return result;
   }
   
   /**
    * One instance per security type. The server socket is created in the constructor and stays
    * null when listen fails, in which case run exits without accepting anything.
    */
   private class AcceptThread extends Thread 
   {
        // The local server socket
        private final BluetoothServerSocket mmServerSocket;
        private String mSocketType;

        public AcceptThread(boolean secure) 
        {
            BluetoothServerSocket tmp = null;
            mSocketType = secure ? "Secure" : "Insecure";
            // Create a new listening server socket
            try 
            {
                if (secure) 
                	tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, MY_UUID_SECURE);
                else 
                	tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME_INSECURE, MY_UUID_INSECURE);
            } 
            catch (IOException e) 
            {
      	      if (logEnabled)
                   Log.e(TAG, "Socket Type: " + mSocketType + "listen() failed", e);
            }
            
            mmServerSocket = tmp;
        }
        
        @Override
        public void run() 
        {
      	    if (logEnabled)
                 Log.d(TAG, "Socket Type: " + mSocketType + "BEGIN mAcceptThread" + this);
            setName("AcceptThread" + mSocketType);

            // The loop ends when listenState leaves STATE_LISTEN or when accept throws; cancel
            // closing the server socket is what makes a blocked accept throw.
            BluetoothSocket socket = null;
            
            // Accept connections on the server socket while listening
            while (listenState == STATE_LISTEN && mmServerSocket != null) 
            {
                try 
                {
        			if (logEnabled)
        		 	  Log.i(TAG, "start accept socket");

                	// This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();

                } 
                catch (IOException e) 
                {
              	  if (logEnabled)
                     Log.e(TAG, "Socket Type: " + mSocketType + "accept() failed", e);
                    break;
                }
                
               // If a connection was accepted
                if (socket != null) 
                {
                    // Holds the LocalNetwork lock so that lookup and user creation cannot
                    // interleave with connect, connected or ConnectToDevice, which lock the same
                    // instance.
                    synchronized (LocalNetwork.this) 
                    {
						BluetoothDevice remoteDevice = socket.getRemoteDevice();
						String deviceAddr = remoteDevice.getAddress();
						NetworkUser user = GetNetworkUserByDeviceAddr(deviceAddr);

					    if (user == null)
					    {
				         	if (logEnabled)
				         	   Log.i(TAG, "Situation normal. Start the connected thread");

					        // An unknown address gets a new user in STATE_CONNECTING; connected()
					        // then moves it to STATE_CONNECTED.
					        NetworkUser newUser = new NetworkUser(remoteDevice, LocalNetwork.STATE_CONNECTING);
					        availableUsers.add(newUser);
					        if (logEnabled)
					        	Log.i(TAG, "add new user to availableUsers");

 						    connected(newUser, socket, mSocketType);
					    }
					    else
					    {
				         	if (logEnabled)
				         	   Log.i(TAG, "user exist in availableUsers");

				         	// An incoming socket from a user who is already connected is closed,
				         	// so the existing ConnectedThread keeps the link. Otherwise
				         	// connected() cancels any old ConnectedThread and replaces it.
				         	if (user.mState == STATE_CONNECTED)
					        {
					       		if (logEnabled)
					               Log.i(TAG, "user already connected");
					       		try 
					       		{
			                        socket.close();
					            } 
					       		catch (IOException e) 
			                    {
					         	  if (logEnabled)
					                 Log.e(TAG, "Could not close unwanted socket", e);
					            }
					        }
					        else
					        {
						    	 if (logEnabled)
						           Log.i(TAG, "new connection for existing user");
				                 connected(user, socket, mSocketType);
					        }
					   }
				  }
               }

            }
            
            if (logEnabled)
                Log.i(TAG, "END mAcceptThread, socket Type: " + mSocketType);
           
        }

        /**
         * Closing the server socket makes a blocked accept throw, which ends run.
         */
        public void cancel() 
        {
        	if (logEnabled)
                Log.d(TAG, "Socket Type" + mSocketType + "cancel " + this);
            try 
            {
                if (mmServerSocket != null)
                    mmServerSocket.close();
            } 
            catch (IOException e) 
            {
          	  if (logEnabled)
                   Log.e(TAG, "Socket Type" + mSocketType + "close() of server failed", e);
            }
        }
   }
   
   /**
    * One entry per remote device in availableUsers. mState holds a STATE_* value, and each user
    * has at most one ConnectThread and one ConnectedThread, which connect and connected replace.
    */
   public class NetworkUser
   {
	   public BluetoothDevice device;
	   public String deviceAddr;
	   public int mState;
	   
       public ConnectThread mConnectThread;
       public ConnectedThread mConnectedThread;
	   
	   public NetworkUser(BluetoothDevice _device, int _state)
	   {
		  device = _device;
		  deviceAddr = device.getAddress();  
		  mState = _state;
	   }
   }

   /**
    * The discovery payload is the bytes of TAG; its length is cached so BroadcastThread can reject
    * other datagrams before comparing any bytes.
    */
   private byte[] broadcastMessage = TAG.getBytes();
   private int broadcastMessageLength = broadcastMessage.length;
   
   private BroadcastThread receiverBroadcast;
   
   public class BroadcastThread extends Thread 
   {
		/**
		 * A datagram is accepted only when its length equals the payload length and every byte
		 * matches; the 1500-byte buffer is reused for every receive.
		 */
		private byte[] datagramBuffer = new byte[1500];
	    private DatagramPacket datagramPack = new DatagramPacket(datagramBuffer, datagramBuffer.length);
		private DatagramSocket s = null;
		public boolean broadcastReceiverRunning = false;
		private String newIP;
		private String text;
				
		@Override
	    public void run()
		{
    		this.broadcastReceiverRunning = false;

    		try 
		    {		
		     	// Binding fails, for example when the port is already in use, leaving s null so
		     	// the thread ends without receiving anything.
		     	s = new DatagramSocket(BROADCAST_PORT);  
	        } 
		    catch(Exception e)
		    {
	             s = null;
	             if (logEnabled)
	               Log.e(TAG, "except on create: " + e.toString());
	        }

		    if (s != null)
		    {
	   	    	try 
			    {
   	    		  broadcastReceiverRunning = true;
	              if (logEnabled)
	              	  Log.e(TAG, "broadcastReceiver start");
				 
				  while(broadcastReceiverRunning)
		    	  {
				    // Blocks until a datagram arrives. cancel from another thread closes s, which
				    // makes receive throw, and the catch below ends the loop.
				    s.receive(datagramPack);
	              
				    if (datagramPack.getLength() != broadcastMessageLength)
	              	{
	 	                if (logEnabled)
						   Log.d(TAG, "incorrect msg length: " + datagramPack.getLength());
	                	continue;
	              	}
          	    
				    // All bytes are compared without an early exit; only the final flag matters.
				    boolean equal = true;
	                for (int i = 0; i < broadcastMessageLength; i++)
	                {
	                	if (datagramBuffer[i] != broadcastMessage[i])
	                	{
	                		equal = false;
	                	}
	                }
	              
	                if (equal)
	                {
	                   // A matching datagram adds the sender's host address once, so repeated
	                   // broadcasts from the same peer do not create duplicates.
	                   InetAddress addr = datagramPack.getAddress();
	                   if (addr != null)
	 			       {
	 			    	  newIP = addr.getHostAddress();
	 			          if (availableIP.contains(newIP) == false)
		 			       {
		 			    	  availableIP.add(newIP);
		 			       }
	 			    	  
		                  if (logEnabled)
	                      {
		           	          text = new String(datagramBuffer, 0, datagramPack.getLength());
   	                          Log.d(TAG, "message:" + text);
   	                          Log.d(TAG, "remote datagramm msg from: " + addr.getHostAddress());
	                      }
	 			       }
	                }
	            }  
	    	  }
   	          catch(Exception e)
		      {
	                if (logEnabled)
	          	      Log.d(TAG, "error  " + e.toString());
		      }		
          }
		  
		  // Runs on every exit path, so the socket is closed however the loop ended.
		  cancel();
	    }

		/**
		 * Can be called both from StopBroadcastReceiver's thread and from the end of run; setting
		 * s to null makes a second call skip the close.
		 */
		public void cancel()
		{
	   		this.broadcastReceiverRunning = false;
            if (logEnabled)
	           Log.e(TAG, "broadcastReceiver stop");
            if (s != null)
            {
            	try { s.close(); } catch (Exception e){}
	            s = null;
            }
		}
   }

	/**
	 * Sends one payload datagram from a fresh socket that try-with-resources closes. Failures,
	 * including an unresolvable address, are only logged.
	 */
	public void SendLanBroadcast(String broadcastAddr)
	{
		try (DatagramSocket s = new DatagramSocket())
		{
	        InetAddress broadcastIP = InetAddress.getByName(broadcastAddr);
	        DatagramPacket p = new DatagramPacket(broadcastMessage, broadcastMessageLength, broadcastIP, BROADCAST_PORT);
	        s.send(p);
	        if (logEnabled)
	        	Log.d(TAG, "message send");
       	} 
		catch (Exception e) 
	    {
            if (logEnabled)
              Log.e(TAG, "error  " + e.toString());
	    }
    } 
   
   
   /**
    * Returns the first user whose address contains the argument, or null when none does.
    */
   public NetworkUser GetNetworkUserByDeviceAddr(String deviceAddr)
   {
	 NetworkUser result = null; 
	 Iterator<NetworkUser> iterator = availableUsers.iterator();
	 NetworkUser user;
	 while (iterator.hasNext())
	 {
		 user = iterator.next();
		 if (user.deviceAddr.contains(deviceAddr))
		 {
			 result = user;
		     break;
		 }
	 }
	   
	 return result;
   }
   
   /**
    * Returns false when the device is unknown or the user is already connected. A true result
    * means only that an insecure connection attempt has started; poll
    * GetBluetoothDeviceConnectState for the outcome.
    */
   public synchronized boolean ConnectToDevice(String deviceAddr)
   {
	  boolean result = false;
	  BluetoothDevice device = GetDeviceByAddr(deviceAddr);
	  if (device != null)
	  {
		 NetworkUser targetUser = GetNetworkUserByDeviceAddr(deviceAddr);
		 if (targetUser == null)
		 {
			targetUser = new NetworkUser(device, STATE_NONE);
		    availableUsers.add(targetUser);
		 }
		 else
		 {
		    if (targetUser.mState == STATE_CONNECTED)
		    {
		      if (logEnabled)
		        Log.d(TAG, "already connected " + targetUser.device);
		      return result;
		    }
		 }
			
		 connect(targetUser, false);
		 result = true;
	  	}
          
	    return result;
   	   }

   	   /**
   	    * Start the ConnectThread to initiate a connection to a remote device.
   	    *
   	    * @param user The user whose device to connect
   	    * @param secure Socket Security type - Secure (true) , Insecure (false)
   	    */
   	   public synchronized void connect(NetworkUser user, boolean secure) 
   	   {
   	       if (logEnabled)
   		     Log.d(TAG, "connect to: " + user.device);

   	       // Cancel any thread attempting to make a connection
   	       if (user.mConnectThread != null) 
   		   {
   	    	       user.mConnectThread.cancel(); 
   	    	       user.mConnectThread = null; 
   		   }

   	       // Cancel any thread currently running a connection
   	       if (user.mConnectedThread != null) 
   		   {  
   	    	    user.mConnectedThread.cancel(); 
   	    	 	user.mConnectedThread = null; 
   	       }

   	       // Start the thread to connect with the given device
   	       user.mConnectThread = new ConnectThread(user, secure);
    	   // The state is set before the thread starts, so a caller polling right after connect
    	   // returns already sees STATE_CONNECTING.
    	   user.mState = STATE_CONNECTING;
   	       user.mConnectThread.start();
   	   }
	   
   /**
    * Creates the client socket in its constructor; mmSocket stays null when creation fails, and
    * run then marks the user disconnected.
    */
   private class ConnectThread extends Thread 
   {
       private final BluetoothSocket mmSocket;
       private final BluetoothDevice mmDevice;
       private String mSocketType;
       private NetworkUser mmUser;
		
 	   public ConnectThread(NetworkUser user, boolean secure) 
 	   {
 		   mmUser = user;
           mmDevice = user.device;
           BluetoothSocket tmp = null;
           mSocketType = secure ? "Secure" : "Insecure";
           // Get a BluetoothSocket for a connection with the
           // given BluetoothDevice
           try 
           {
               if (secure) 
                 tmp = mmDevice.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
               else 
                 tmp = mmDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
           } 
           catch (IOException e) 
           {
        	   if (logEnabled)
                   Log.e(TAG, "Socket Type: " + mSocketType + "create() failed", e);
           }
           
           mmSocket = tmp;
       }
 	   
 	   @Override
 	   public void run() 
       {
 		  setName("ConnectThread" + mSocketType + mmUser.deviceAddr);	
           if (logEnabled)
             Log.i(TAG, "BEGIN mConnectThread SocketType:" + mSocketType + mmUser.deviceAddr);

           // Ends any discovery session started by StartDiscovery; bReceiver stays registered
           // until CancelDiscovery is called.
           mAdapter.cancelDiscovery();

           if (mmSocket == null)
           {
               mmUser.mState = LocalNetwork.STATE_DISCONNECTED;
               return;
           }

         boolean successConnect = false;	
           try 
           {
        	   // This is a blocking call and will only return on a successful connection or an exception
               mmSocket.connect();
            successConnect = true;
           } 
           catch (IOException e) 
           {
           try 
           {
           	   // Close the socket
           	       if (logEnabled)
           		     Log.e(TAG, "unable to connect, closing mmSocket" , e);
               mmSocket.close();
               if (logEnabled)
                 Log.i(TAG, "mmSocket closed success");
            } 
               catch (IOException e2) 
               {
                   if (logEnabled)
                   Log.e(TAG, "unable to close() " + mSocketType + " socket during connection failure", e2);
               }

               // A failed connect marks the user DISCONNECTED and leaves it in availableUsers, so
               // a later ConnectToDevice reuses the entry.
               mmUser.mState = LocalNetwork.STATE_DISCONNECTED;
           }

           if (logEnabled)
             Log.i(TAG, "END mConnectThread :" + getName());   

           if (successConnect)
           {
	     	  // Start the connected thread
	          connected(mmUser, mmSocket, mSocketType);
           }
       }

       /**
        * Closing the socket makes a blocked connect throw, which ends run through its failure
        * path.
        */
       public void cancel() 
       {
     	 if (logEnabled)
             Log.i(TAG, "cancel ConnectThread ");
          try 
          {
              if (mmSocket != null)
                  mmSocket.close();
           }
           catch (IOException e) 
           {
         	  if (logEnabled)
                  Log.e(TAG, "close() of connect " + mSocketType + " socket failed", e);
           }
       }
   }

   /**
    * Synchronized on LocalNetwork, so replacing the threads and setting the state cannot
    * interleave with AcceptThread's lookup or with connect.
    */
   public synchronized void connected(NetworkUser user, BluetoothSocket socket, String socketType) 
   {
     if (logEnabled)
       Log.d(TAG, "connected, Socket Type:" + socketType);

     // The reference is dropped without calling cancel because ConnectThread.cancel closes its own
     // socket, which is the socket being handed over here when ConnectThread.run calls this
     // method.
     if (user.mConnectThread != null)
     {
         if (logEnabled)
           Log.d(TAG, "mConnectThread null" );
		 user.mConnectThread = null;
     }

     // Start the thread to manage the connection and perform transmissions
     if (user.mConnectedThread != null) 
     {
    	 user.mConnectedThread.cancel();
    	 user.mConnectedThread = null; 
     }

     user.mConnectedThread = new ConnectedThread(user, socket, socketType);
     user.mConnectedThread.start();
     user.mState = STATE_CONNECTED;
    }

    /**
     * True only for a known user in STATE_CONNECTED; an unknown address also dumps every user to
     * the error log when logging is on.
     */
    public boolean IsBluetoothDeviceConnected(String deviceID)
    {
       boolean result = false;
       NetworkUser user = GetNetworkUserByDeviceAddr(deviceID);
       if (user == null)
       {
    	   if (logEnabled)
    	   {
	         Log.e(TAG, "cannot find user " + deviceID + " / " + availableUsers.size());
    	     for (NetworkUser usr : availableUsers)
    	     {
    	    	 Log.e(TAG, "user " + usr.deviceAddr + " / " + usr.mState);
    	     }
    	   }
       }
       else
       {
    	   result = user.mState == STATE_CONNECTED;  
       }
       
       return result;
    }
	   
    /**
     * Returns STATE_NONE for an unknown address, so a user that was never added looks the same as
     * one that is idle.
     */
    public int GetBluetoothDeviceConnectState(String deviceID)
    {
       int state = STATE_NONE;
       NetworkUser user = GetNetworkUserByDeviceAddr(deviceID);
       if (user == null)
       {
    	   state = STATE_NONE;
    	   if (logEnabled)
  	         Log.i(TAG, "cannot find user " + deviceID + " / " + availableUsers.size());
       }
       else
       {
    	   state = user.mState; 
       }
       
       return state;
    }
	 
    /**
     * Marks the user DISCONNECTED, closes both threads and removes the user from the list. The
     * ConnectedThread's read then fails and sets STATE_NONE on the removed object, which lookups
     * no longer find.
     */
    public void ForceDisconnectDevice(String deviceID)
    {
    	if (logEnabled)
   		  Log.i(TAG, "ForceDisconnectDevice");

    	NetworkUser user = GetNetworkUserByDeviceAddr(deviceID);
    	if (user != null)
    	{
    		user.mState = STATE_DISCONNECTED;

    		if (user.mConnectThread != null)
  			{
  		        user.mConnectThread.cancel();
  		        user.mConnectThread = null;
  		    }

  			if (user.mConnectedThread != null)
  	  		{
  	  			user.mConnectedThread.cancel();
  	  			user.mConnectedThread = null;
  	  		}

   		    synchronized (this) 
   		    {
    			availableUsers.remove(user);
     		}
    	}
    }

    /**
     * Checks discovered devices too, so a discovered but unpaired device returns false.
     */
    public boolean IsPaired(String deviceID)
    {
      BluetoothDevice device = GetDeviceByAddr(deviceID);
      return device == null ? false : device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

	/**
	 * This thread runs during a connection with a remote device.
	 * It handles all incoming and outgoing transmissions.
	 */
	private class ConnectedThread extends Thread 
	  {
	      private NetworkUser mmUser;
		  private final BluetoothSocket mmSocket;
	      private InputStream mmInStream;
	      private OutputStream mmOutStream;
	      private String mSocketType;
		  /**
		   * Lets cancel run only once, since both the read loop and outside callers such as
		   * connected, write and ForceDisconnectDevice invoke it.
		   */
		  private Boolean cancelExecuted = false;

		  public ConnectedThread(NetworkUser user, BluetoothSocket socket, String socketType) 
	      {
			  mmUser = user;
	          mmSocket = socket;
	          mSocketType = socketType;
	          if (logEnabled)
	        	  Log.d(TAG, "create CONNECTED THREAD: " + socketType + mmUser.deviceAddr);

	          // The streams stay null when getInputStream or getOutputStream throws.
	          InputStream tmpIn = null;
	          OutputStream tmpOut = null;
	          // Get the BluetoothSocket input and output streams
	          try 
	          {
	              tmpIn = socket.getInputStream();
	              tmpOut = socket.getOutputStream();
	          } 
	          catch (IOException e) 
	          {
	        	  if (logEnabled)
	                 Log.e(TAG, "temp sockets not created", e);
	          }

	          mmInStream = tmpIn;
	          mmOutStream = tmpOut;
	      }

	      @Override
	      public void run() 
	      {
	    	  if (logEnabled)
	              Log.d(TAG, "connected Thread run");
			  
			  setName("CONNECTED THREAD" + mSocketType + mmUser.deviceAddr);

			  if (logEnabled)
	            Log.i(TAG, "BEGIN mConnectedThread");

	          // Each read of up to 1024 bytes becomes one queued entry. Entries follow read
	          // boundaries, not the sender's message boundaries.
	          byte[] buffer = new byte[1024];
	          int bytes;
	          // Keep listening to the InputStream while connected
	          while (true) 
	          {
	              try 
	              {
	                  // Read from the InputStream
	                   bytes = mmInStream.read(buffer);
	 	          	   if (logEnabled)
	    	             Log.d(TAG, "received bytes count " + bytes + " from " + mmUser.deviceAddr);
	                  // Decode the obtained bytes and queue the message
	                  if (bytes > 0)
	                  {
	                 	  // Rotates each byte right by rotationKey[m], with m cycling through the
	                 	  // key and restarting at 0 on every read. This undoes write's left
	                 	  // rotation when the chunks line up. For example, with an amount of 3,
	                 	  // 0x0C becomes 0x81.
	                 	  int m = 0;
	                 	  for (int i = 0; i < bytes; i++)
	                 	  {
	                 		  // rotate each byte right by the key amount
	                 		  buffer[i]=((byte) (((buffer[i]&0xff)>>>rotationKey[m])|((buffer[i]&0xff)<<(8-rotationKey[m]))));
	                 		  
	                 		  m++;
	                 		  if (m == rotationKey.length)
	                 			  m = 0;
	                 	  }
	                 	
		                  String msg = new String(buffer, 0, bytes);
		                  if (logEnabled)
		                 	  Log.d(TAG, msg);
		                  
		                  synchronized (LocalNetwork.this) 
		                  {
		                 	  // Entries are stored as "address%text", which GetMessage returns
		                 	  // unchanged.
		                 	  receivedMessagesList.add(mmUser.deviceAddr + "%" +  msg);
		                  }
	                  }
	           	  } 
	                  catch (IOException e) 
	                  {
	                	  if (logEnabled)
	                	     Log.e(TAG, "connected thread disconnected on read " + mmUser.deviceAddr , e);
	                      // Also reached when cancel closes the socket from another thread; the
	                      // cancel call here then does nothing if it has already run.
	                      mmUser.mState = STATE_NONE;
	                	  cancel();
		                  break;
	                  }
	              }
	      } 
	          
	      /**
	       * Write to the connected OutStream.
	       *
	       * @param buffer The bytes to write
	       */
	      public void write(byte[] buffer) 
	      {
	        try 
	        {
	             	  // Rotates each byte left by rotationKey[m] in place, changing the caller's
	             	  // array. For example, with an amount of 3, 0x81 becomes 0x0C; m restarts at
	             	  // 0 for each write call.
	             	  int m = 0;
	             	  for (int i = 0; i < buffer.length; i++)
	             	  {
	             		  // rotate each byte left by the key amount
	             		  buffer[i]=((byte) (((buffer[i]&0xff)<<rotationKey[m])|((buffer[i]&0xff)>>>(8-rotationKey[m]))));
	             		  
	             		  m++;
	             		  if (m == rotationKey.length)
	             			  m = 0;
	             	  }
	           
	             mmOutStream.write(buffer);

	             sendState = SEND_STATE_DELIVERED;
	          } 
	          catch (IOException e) 
	          {
	             // Cancelling closes the socket, so this thread's read fails and sets the user's
	             // state to STATE_NONE.
	             cancel();
	 		     sendState = SEND_STATE_FAILURE;

               if (logEnabled)
                  Log.e(TAG, "Exception during write in outStream", e);
	          }
	      }

	     /**
	      * Closes the input stream, the output stream and then the socket; each failed close is
	      * logged and the remaining steps still run.
	      */
	     public void cancel() 
	     {
		   if (cancelExecuted == false)
		   {
		      cancelExecuted = true;

		  		if (mmInStream != null)
		  		{
		  		   try 
		  		   {
		  			   mmInStream.close();
		  		   } 
		  		   catch (Exception e) {
		  			   if (logEnabled)
		  			     Log.e(TAG, "mmInStream.close() failed", e);
		               }
		  			   mmInStream = null;
		  		}

		  		if (mmOutStream != null)
		  		{
		  		    try 
		  		    {
		  		       mmOutStream.close();
		  		    }
		  			  catch (Exception e) {
			  			   if (logEnabled)
				  			   Log.e(TAG, "mmOutStream.close() failed", e);
			               }
		  		    mmOutStream = null;
		  		}

		  		try 
	            {
	          		  if (logEnabled)
	          		    Log.e(TAG, "try close() of connected socket ");
	                  mmSocket.close();
	            } catch (IOException e) {
	              if (logEnabled)
	                  Log.e(TAG, "close() of connect socket failed", e);
	            }
		   }
		   else
		   {
	              if (logEnabled)
	            	  Log.e(TAG, "cancel of connected thread already executed");
		   }
	     }
	}
}
