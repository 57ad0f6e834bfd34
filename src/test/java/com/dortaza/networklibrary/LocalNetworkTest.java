/*
 * Drives LocalNetwork under Robolectric through each of its features: a TCP scan of an address
 * list, a UDP receiver that records who sent a fixed text, switching the Bluetooth adapter and
 * reading its state codes, paired and discovered device lists, joining a device, two-way messages,
 * and the secure and insecure accept threads. setUp gives each test a fresh activity, plug-in and
 * default adapter, and tearDown stops the scan, the receiver and the listeners so that no thread
 * or socket outlives a test. Work that runs on background threads is checked by polling with
 * waitFor. The plug-in's private sockets are reached by reflection, so the test can feed and read
 * the device's end.
 */
package com.dortaza.networklibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalNetworkTest
{
	/**
	 * Main remote device in the Bluetooth tests; the pairing test also finds it by its last three
	 * octets alone.
	 */
	private static final String ADDR = "00:11:22:33:44:55";

	private UnityPlayerActivity activity;
	private LocalNetwork network;
	private BluetoothAdapter adapter;

	@Before
	public void setUp()
	{
		// setup() takes the activity through create, start and resume, so the discovery test can
		// deliver ACTION_FOUND broadcasts through it.
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		network = new LocalNetwork(activity);
		// The shadow of this adapter controls what the plug-in sees: state, bonded devices and
		// remote devices all go through shadowOf(adapter).
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@After
	public void tearDown()
	{
		// tearDown runs after tests that never started a scan, a receiver or a listener, so each
		// stop call must cope with having nothing to stop.
		network.StopScan();
		network.StopBroadcastReceiver();
		network.CloseAndDisposeListeners();
	}

	@Test
	public void emptyScanListStartsNoScanAndLogsOnlyWhenEnabled()
	{
		// InitIP leaves the list empty, so Scan has nothing to probe and must not set scanStarted.
		network.InitIP();
		network.Scan();
		assertFalse(network.scanStarted);
		// Logging is off by default, so the empty scan writes nothing under the tag.
		assertTrue(ShadowLog.getLogsForTag("zariki").isEmpty());

		network.SetLogEnable(true);
		network.Scan();
		// With logging on, the same empty scan writes this as its first message.
		assertEquals("nothing scan", ShadowLog.getLogsForTag("zariki").get(0).msg);
	}

	@Test
	public void scanFindsListeningAndRefusingAddresses() throws Exception
	{
		try (ServerSocket game = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			network.InitIP();
			network.AddIP("127.0.0.1");
			network.AddIP("127.0.0.2");
			network.SetConnectPort(game.getLocalPort());
			network.SetConnectTimeout(1000);
			network.Scan();
			// The scan runs on another thread and clears scanStarted when it ends; waiting here
			// keeps the server socket open until then.
			waitFor(() -> !network.scanStarted);
		}
		// The expected order is the order of the AddIP calls.
		assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.2" }, network.GetIP());
	}

	@Test
	public void broadcastReceiverStoresEachSenderOnceAsPlainAddress() throws Exception
	{
		network.StartBroadcastReceiver();
		// The first datagram can go out before the receiving socket is bound, so the broadcast is
		// resent until one is stored.
		waitFor(() -> {
			network.SendLanBroadcast("127.0.0.1");
			return network.GetIP().length > 0;
		});
		// The sender is stored as a bare address, with no slash or port.
		assertArrayEquals(new String[] { "127.0.0.1" }, network.GetIP());

		// A second datagram from a sender that is already stored must not add it twice.
		network.SendLanBroadcast("127.0.0.1");
		send("zarikx", "127.0.0.3");
		send("other text", "127.0.0.3");
		hear("127.0.0.2");
		assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.2" }, network.GetIP());

		// the scan finds 127.0.0.4 refusing, before it broadcasts
		network.AddIP("127.0.0.4");
		network.Scan();
		waitFor(() -> !network.scanStarted);
		send("zariki", "127.0.0.4");
		hear("127.0.0.5");
		// Entries keep the order in which they arrived, from either source.
		assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.2", "127.0.0.4", "127.0.0.5" }, network.GetIP());

		// Restarting the receiver must bind the port again; hear would time out if the new socket
		// never received.
		network.StopBroadcastReceiver();
		network.StartBroadcastReceiver();
		hear("127.0.0.6");
	}

	@Test
	public void interfacesIncludeLoopback()
	{
		// The check looks for the loopback address between slashes, so it depends on how each
		// entry is turned into text.
		assertTrue(Arrays.toString(network.GetIPv4Interfaces()).contains("/127.0.0.1/"));
	}

	@Test
	public void adapterIsSwitchedAndReportsState()
	{
		assertTrue(network.BluetoothSupported());
		// The shadow adapter's state changes within the call, so it can be read back at once.
		network.SetBluetoothEnable(true);
		assertTrue(network.BluetoothIsEnabled());
		network.SetBluetoothEnable(false);
		assertFalse(network.BluetoothIsEnabled());

		// Pairs of adapter state and expected plug-in code: off gives 1, on 2, turning off 3 and
		// turning on 4, while any other state, here BLE on, gives 0.
		int[][] states = { { BluetoothAdapter.STATE_OFF, 1 }, { BluetoothAdapter.STATE_ON, 2 },
			{ BluetoothAdapter.STATE_TURNING_OFF, 3 }, { BluetoothAdapter.STATE_TURNING_ON, 4 },
			{ BluetoothAdapter.STATE_BLE_ON, 0 } };
		for (int[] state : states)
		{
			shadowOf(adapter).setState(state[0]);
			assertEquals(state[1], network.GetBluetoothState());
		}

		// The test writes the secure setting bluetooth_address and expects
		// GetBluetoothAdapterDeviceAddr to return that value.
		Settings.Secure.putString(activity.getContentResolver(), "bluetooth_address", "AA:BB:CC:DD:EE:FF");
		assertEquals("AA:BB:CC:DD:EE:FF", network.GetBluetoothAdapterDeviceAddr());
	}

	@Test
	public void pairedDevicesAreListedAndFoundByPartOfAddress()
	{
		BluetoothDevice bonded = device(ADDR, "Player2");
		shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
		BluetoothDevice bonding = device("66:77:88:99:AA:BB", "Player3");
		shadowOf(bonding).setBondState(BluetoothDevice.BOND_BONDING);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded, bonding)));

		// The bonded set is a HashSet with no fixed order, so the result is sorted before the
		// compare.
		String[] paired = network.GetPairedDevices();
		Arrays.sort(paired);
		// Each entry reads name*address*flag; the flag is 1 only for BOND_BONDED, so Player3,
		// still bonding, gets 0 and IsPaired is false for it even though it is in the bonded set.
		assertArrayEquals(new String[] { "Player2*" + ADDR + "*1", "Player3*66:77:88:99:AA:BB*0" }, paired);
		assertTrue(network.IsPaired(ADDR));
		assertFalse(network.IsPaired("66:77:88:99:AA:BB"));
		// Lookup matches part of an address: the last three octets of ADDR find Player2, and an
		// address that no device has gives the empty string.
		assertEquals("Player2", network.GetDeviceNameByAddr("33:44:55"));
		assertEquals("", network.GetDeviceNameByAddr("FF:FF:FF:FF:FF:FF"));
		assertFalse(network.IsPaired("FF:FF:FF:FF:FF:FF"));
	}

	@Test
	public void discoveryCollectsEachFoundDeviceOnce()
	{
		// Cancelling first shows that the call works when no discovery is running.
		network.CancelDiscovery();
		network.SetBluetoothEnable(true);
		network.StartDiscovery();
		assertTrue(network.IsDiscovering());
		BluetoothDevice first = device(ADDR, "Player2");
		// first is sent twice, to show that a repeated ACTION_FOUND adds no second entry.
		for (BluetoothDevice found : new BluetoothDevice[] { first, device("66:77:88:99:AA:BB", "Player3"), first })
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// Broadcasts are delivered on the main looper; idling it runs the plug-in's receiver
		// before the list is read.
		ShadowLooper.idleMainLooper();

		String[] discovered = network.GetDiscoveredDevices();
		Arrays.sort(discovered);
		// The flag is 0 for both devices, because neither is bonded.
		assertArrayEquals(new String[] { "Player2*" + ADDR + "*0", "Player3*66:77:88:99:AA:BB*0" }, discovered);
		network.CancelDiscovery();
		assertFalse(network.IsDiscovering());
	}

	@Test
	public void joinConnectsOnceAndForceDisconnectForgets()
	{
		// Bluetooth off: no socket is made, so the attempt ends disconnected; once it is on, a retry connects
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(ADDR, "Player2"))));
		// True means an attempt was started, not that it succeeded.
		assertTrue(network.ConnectToDevice(ADDR));
		waitFor(() -> network.GetBluetoothDeviceConnectState(ADDR) == LocalNetwork.STATE_DISCONNECTED);
		connectPairedDevice();
		// A device that is already connected makes ConnectToDevice return false, and so does an
		// address that is not in the bonded set.
		assertFalse(network.ConnectToDevice(ADDR));
		assertEquals(LocalNetwork.STATE_CONNECTED, network.GetBluetoothDeviceConnectState(ADDR));
		assertFalse(network.ConnectToDevice("FF:FF:FF:FF:FF:FF"));

		// ForceDisconnectDevice drops the device's record, so its state becomes STATE_NONE rather
		// than STATE_DISCONNECTED.
		network.ForceDisconnectDevice(ADDR);
		assertEquals(LocalNetwork.STATE_NONE, network.GetBluetoothDeviceConnectState(ADDR));
		assertFalse(network.IsBluetoothDeviceConnected(ADDR));
	}

	@Test
	public void messagesGoBothWays() throws Exception
	{
		BluetoothSocket socket = connectPairedDevice();
		network.SendMessage(ADDR, "hello");
		// The state is DELIVERED as soon as the call returns, and the bytes are already in the
		// device's sink.
		assertEquals(LocalNetwork.SEND_STATE_DELIVERED, network.GetSendMessageState());
		byte[] sent = new byte[5];
		assertEquals(5, shadowOf(socket).getOutputStreamSink().read(sent));
		assertEquals("hello", new String(sent));

		network.SendMessage("FF:FF:FF:FF:FF:FF", "hello");
		// An address with no connection sets the state to FAILURE.
		assertEquals(LocalNetwork.SEND_STATE_FAILURE, network.GetSendMessageState());

		// With nothing queued, GetMessage gives the empty string, not null.
		assertEquals("", network.GetMessage());
		feed(socket, "welcome");
		// A message comes back as the sender's address, then %, then the text; once returned, it
		// is gone.
		assertEquals(ADDR + "%welcome", nextMessage());
		assertEquals("", network.GetMessage());
	}

	@Test
	public void listenerAcceptsSecureAndInsecureConnections() throws Exception
	{
		// The listener needs Bluetooth on and returns false while it is off.
		assertFalse(network.StartBluetoothListener());
		network.SetBluetoothEnable(true);
		assertTrue(network.StartBluetoothListener());
		// The accept threads are private fields, so their server sockets are fetched by reflection
		// to simulate incoming connections on each.
		BluetoothServerSocket secure = serverSocket("mSecureAcceptThread");
		BluetoothServerSocket insecure = serverSocket("mInsecureAcceptThread");

		BluetoothDevice first = device(ADDR, "Player2");
		BluetoothDevice second = device("66:77:88:99:AA:BB", "Player3");
		BluetoothSocket firstSocket = shadowOf(secure).deviceConnected(first);
		waitFor(() -> network.IsBluetoothDeviceConnected(ADDR));
		BluetoothSocket again = shadowOf(insecure).deviceConnected(first);
		BluetoothSocket secondSocket = shadowOf(insecure).deviceConnected(second);
		waitFor(() -> network.IsBluetoothDeviceConnected("66:77:88:99:AA:BB"));
		// the insecure thread took the repeated connection first: it is closed, the first one stays
		assertThrows(IOException.class, again::connect);
		assertTrue(network.IsBluetoothDeviceConnected(ADDR));

		feed(firstSocket, "from secure");
		assertEquals(ADDR + "%from secure", nextMessage());
		feed(secondSocket, "from insecure");
		assertEquals("66:77:88:99:AA:BB%from insecure", nextMessage());

		network.CloseAndDisposeListeners();
		// Closing the listeners also forgets every connected device.
		assertEquals(LocalNetwork.STATE_NONE, network.GetBluetoothDeviceConnectState(ADDR));
		assertEquals(LocalNetwork.STATE_NONE, network.GetBluetoothDeviceConnectState("66:77:88:99:AA:BB"));
	}

	@Test
	@Config(shadows = AdapterTurningOff.class)
	public void listenerWithoutServerSocketEndsAndCloses()
	{
		network.SetLogEnable(true);
		network.SetBluetoothEnable(true);
		assertTrue(network.StartBluetoothListener());
		// The secure accept thread is expected to log its end when it has no server socket;
		// logging was switched on first so that this line is written.
		waitFor(() -> ShadowLog.getLogsForTag("zariki").stream()
			.anyMatch(log -> log.msg.equals("END mAcceptThread, socket Type: Secure")));
		network.CloseAndDisposeListeners();
	}

	// The adapter turns off as the listener starts: the secure server socket can't be made
	@Implements(BluetoothAdapter.class)
	public static class AdapterTurningOff extends ShadowBluetoothAdapter
	{
		/**
		 * Only the secure call is replaced; the insecure server socket is left to
		 * ShadowBluetoothAdapter.
		 */
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException
		{
			throw new IOException("Bluetooth is off");
		}
	}

	private BluetoothDevice device(String address, String name)
	{
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// The name is set on the shadow, because the plug-in's device lists report it.
		shadowOf(device).setName(name);
		return device;
	}

	// Pairs a device, joins it and hands back the socket that the plug-in opened to it
	private BluetoothSocket connectPairedDevice()
	{
		network.SetBluetoothEnable(true);
		BluetoothDevice device = device(ADDR, "Player2");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device)));
		assertTrue(network.ConnectToDevice(ADDR));
		waitFor(() -> network.IsBluetoothDeviceConnected(ADDR));
		// The socket is private to the connected thread, so it is read by reflection from the user
		// record's mConnectedThread.
		return ReflectionHelpers.getField(network.GetNetworkUserByDeviceAddr(ADDR).mConnectedThread, "mmSocket");
	}

	private BluetoothServerSocket serverSocket(String acceptThread)
	{
		// Two reflection steps: the accept thread field on the plug-in, then its server socket.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(network, acceptThread), "mmServerSocket");
	}

	private static void feed(BluetoothSocket socket, String text) throws IOException
	{
		shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
		// flush makes the bytes available to the plug-in's thread that reads the socket.
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	private String nextMessage()
	{
		// GetMessage hands each message out once, so the lambda keeps the value from the same call
		// that saw it, in a one-element array.
		String[] message = { "" };
		waitFor(() -> !(message[0] = network.GetMessage()).isEmpty());
		return message[0];
	}

	private static void send(String text, String from) throws IOException
	{
		// Binding to the given loopback address makes it the datagram's source, which is what the
		// receiver records; each call gets a new ephemeral port.
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0)))
		{
			byte[] data = text.getBytes();
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 50009));
		}
	}

	// Sends "zariki" from the given address until the receiver has stored it: what was sent before is read by then
	private void hear(String from)
	{
		waitFor(() -> {
			try
			{
				send("zariki", from);
			}
			catch (IOException e)
			{
				// BooleanSupplier can't throw a checked exception, so a send failure becomes a
				// test failure.
				throw new AssertionError(e);
			}
			return Arrays.asList(network.GetIP()).contains(from);
		});
	}

	private static void waitFor(BooleanSupplier done)
	{
		// Each wait gets at most 10 seconds, checked every 20 ms, and then fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
