/*
 * Plays one session the way a game would: a TCP scan of two loopback addresses against a local
 * server socket, then joining a bonded Bluetooth device, sending it "hello" and having it answer
 * "welcome". Each result is printed to standard output together with the plug-in's own log lines.
 */
package com.dortaza.networklibrary;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.unity3d.player.UnityPlayerActivity;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

// Does Unity's part under Robolectric: creates the plug-in with the game's activity and calls it
// as a C# script would. It prints what it gets and asserts nothing.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Points Robolectric's log to standard output before logging is switched on, so the
		// plug-in's messages show among the printed results.
		ShadowLog.stream = System.out;
		LocalNetwork network = new LocalNetwork(activity);
		network.SetLogEnable(true);

		// another player's game listens on loopback
		try (ServerSocket game = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			network.InitIP();
			network.AddIP("127.0.0.1");
			network.AddIP("127.0.0.2");
			network.SetConnectPort(game.getLocalPort());
			network.SetConnectTimeout(500);
			network.Scan();
			waitFor(() -> !network.scanStarted);
			System.out.println("scan found: " + Arrays.toString(network.GetIP()));
		}

		network.SetBluetoothEnable(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("Player2");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));

		System.out.println("connect: " + network.ConnectToDevice("00:11:22:33:44:55"));
		waitFor(() -> network.IsBluetoothDeviceConnected("00:11:22:33:44:55"));
		// the device's end of the socket that the plug-in opened
		BluetoothSocket socket = ReflectionHelpers.getField(network.GetNetworkUserByDeviceAddr("00:11:22:33:44:55").mConnectedThread, "mmSocket");

		network.SendMessage("00:11:22:33:44:55", "hello");
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		byte[] buffer = new byte[64];
		// SendMessage has written the bytes before it returns, so read gets them at once, and only
		// the n bytes read are printed.
		int n = sent.read(buffer);
		System.out.println("device received: " + new String(buffer, 0, n));

		shadowOf(socket).getInputStreamFeeder().write("welcome".getBytes());
		shadowOf(socket).getInputStreamFeeder().flush();
		String[] message = { "" };
		// The text comes back prefixed with the device address and %.
		waitFor(() -> !(message[0] = network.GetMessage()).isEmpty());
		System.out.println("GetMessage: " + message[0]);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Unlike the test class's waitFor, this one gives up silently after five seconds, so the
		// session goes on and prints whatever state each step reached.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
			Thread.sleep(10);
	}
}
