/*
 * Drives one RDP session on behalf of a client reached through an optional tunnel. Setters write
 * host, credentials, shell and desktop-effect bits into the shared ConnectionOption, and the init
 * methods register virtual channels in the VChannels registry. running() builds an Rdp5 over that
 * registry, stores it in commonParam.rdp, then connects and runs its main loop, retrying only when
 * a protocol error arrives before the session is ready. Input and seamless-window calls are
 * forwarded to the live connection or channel and dropped while none exists. disconnect() clears
 * the client's stored session entries, notifies the client over the tunnel and ends through the
 * static exit().
 */
package com.drariria.rdpserver;

import com.drariria.rdpserver.common.Common;
import com.drariria.rdpserver.common.ConnectionOption;
import com.drariria.rdpserver.common.DebugConfig;
import com.drariria.rdpserver.crypto.CryptoException;
import com.drariria.rdpserver.rdp5.VChannel;
import com.drariria.rdpserver.rdp5.VChannels;
import com.drariria.rdpserver.rdp5.cliprdr.ClipChannel;
import com.drariria.rdpserver.rdp5.rdpdr.RdpdrChannel;
import com.drariria.rdpserver.rdp5.rdpsnd.SoundChannel;
import com.drariria.rdpserver.rdp5.seamless.SeamlessChannel;
import com.drariria.rdpserver.rdplayer.IConnection;
import com.drariria.rdpserver.rdplayer.IRDPTunnel;
import com.drariria.rdpserver.rdplayer.Rdp5;
import com.drariria.rdpserver.rdplayer.SessionStore;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/*
 * This class only handles user input and high-level administration-
 * the real work is passed off to an instance of Rdp5.
 */

public class RdpConnection extends Thread {
		/**
		 * Used as the port by the one-argument setServer.
		 */
		public static final int RDP_PORT = 3389; // port
		
		public static final int DEFAULT_BPP = 24;
		public static final int DEFAULT_WIDTH = 800;
		public static final int DEFAULT_HEIGHT = 600;
		public static final int DEFAULT_PERSISTENT_CACHE_SIZE = 100;
		private static Logger logger = Logger.getLogger(RdpConnection.class.getName());
		
		/**
		 * Shared with Rdp5, the channels and the registry; the constructor also stores this object
		 * back into option.proxy, so both objects reference each other.
		 */
		protected ConnectionOption connectionOption;
		
		/**
		 * Passed to every channel and to Rdp5; running() and Connect() store the active connection
		 * in its rdp field.
		 */
		protected Common commonParam = null;

		/** The actual protocol implementation. */
		protected IConnection rdpConnection = null;

		/** input event type: mouse **/
		protected static final int RDP_INPUT_MOUSE = 0x8001; /* mouse event */

		/** input event type: scancode **/
		protected static final int RDP_INPUT_SCANCODE = 4; /* scancode event */

		/**
		 * Static, so one counter is shared by every instance and thread that calls getTime().
		 */
		protected static int time = 0;

		/**
		 * running() hands this same registry to the Rdp5 it creates.
		 */
		protected VChannels channels = null;
		
		public ClipChannel clipChannel = null;
		
		public SeamlessChannel seamlessChannel = null;
		
		protected SoundChannel soundChannel = null;
		
		protected RdpdrChannel rdpdrChannel=null;   

		/** is connection ready ? */
		public boolean readytosend;

		/** has login succeeded */
		public boolean loggedon;

		public Method seamlessSetcursor = null;

		public Method seamlessRepaint = null;

		protected String keyMapLocation = "";

		/**
		 * Closed by exit(). disconnect() reads the client's socket connection from it to clear the
		 * session store and send the closing message.
		 */
		protected IRDPTunnel rdpTunnel;

		/**
		 * Constructor
		 * 
		 * @param option -
		 *            <code>ConnectionOption</code> object from which settings will be
		 *        taken.
		 */
		public RdpConnection(ConnectionOption option) {
			commonParam = new Common();
			connectionOption = option;
			// Back reference that lets code holding only the option reach this object.
			connectionOption.proxy=this;
			rdpTunnel = option.rdpTunnel;
			keyMapLocation = "";      
			channels = new VChannels(connectionOption);
		}

		/*
		 * Number of connection attempts made by running().
		 */
		private int tryNumber = 0;
		
		/**
		 * Counts calls to running(); retries inside its loop reuse one call and do not add to it.
		 */
		public int getTryNumber(){
			return tryNumber;
		}
		
		public String getServer(){
			return connectionOption.hostname;
		}
		
		public String getUsername(){
			return connectionOption.username;
		}
		
		/**
		 * Returns the server colour depth held in the option, not DEFAULT_BPP.
		 */
		public int getBpp(){
			return connectionOption.server_bpp;
		}
		
		/**
		 * Connects to the default port (3389) on named server.
		 * 
		 * @param address -
		 *            Name or IP address of server.
		 */
		public void setServer(String address) {
			setServer(address, RDP_PORT);
		}

		/**
		 * Connects to named port on named server
		 * 
		 * @param host -
		 *            Name of IP address of server.
		 * @param port -
		 *           <code>integer</code> containing port number.
		 */
		public void setServer(String host, int port) {
			connectionOption.hostname = host;
			connectionOption.port = port;
		}

		/**
		 * Sets username and password to be used if the logon requests them.
		 * 
		 * @param username-
		 *            Username to be sent
		 * @param password-
		 *            Password, may be <code>null</code>
		 */
		public void setCredentials(String username, String password) {
			connectionOption.username = username;
			connectionOption.password = password;
		}


		/**
		 * In rdp5_performanceflags a set bit turns the named effect off. Enabling clears the bit,
		 * disabling sets it, and all other bits are kept. The setters below follow the same
		 * pattern, except font smoothing and desktop composition, where a set bit turns it on.
		 */
		public void setWallpaperEnabled(boolean enabled) {
			if (enabled) {
				// Example: flags 0x07 with enabled true gives 0x07 & ~0x01 = 0x06, so only the
				// wallpaper bit changes.
				connectionOption.rdp5_performanceflags &= ~0x00000001;
			} else {
				connectionOption.rdp5_performanceflags |= 0x00000001;
			}
		}

		public void setFullWindowDragEnabled(boolean enabled) {
			if (enabled) {
				connectionOption.rdp5_performanceflags &= ~0x00000002;
			} else {
				connectionOption.rdp5_performanceflags |= 0x00000002;
			}
		}

		public void setMenuAnimationsEnabled(boolean enabled) {
			if (enabled) {
				connectionOption.rdp5_performanceflags &= ~0x00000004;
			} else {
				connectionOption.rdp5_performanceflags |= 0x00000004;
			}
		}

		public void setThemingEnabled(boolean enabled) {
			if (enabled) {
				connectionOption.rdp5_performanceflags &= ~0x00000008;
			} else {
				connectionOption.rdp5_performanceflags |= 0x00000008;
			}
		}

		public void setCursorShadowEnabled(boolean enabled) {
			if (enabled) {
				connectionOption.rdp5_performanceflags &= ~0x00000020;
			} else {
				connectionOption.rdp5_performanceflags |= 0x00000020;
			}
		}

		public void setCursorSettingsEnabled(boolean enabled) {
			if (enabled) {
				connectionOption.rdp5_performanceflags &= ~0x00000040;
			} else {
				connectionOption.rdp5_performanceflags |= 0x00000040;
			}
		}

		public void setFontSmoothingEnabled(boolean enabled) {
			if (!enabled) {
				connectionOption.rdp5_performanceflags &= ~0x00000080;
			} else {
				connectionOption.rdp5_performanceflags |= 0x00000080;
			}
		}

		public void setDesktopCompositionEnabled(boolean enabled) {
			if (!enabled) {
				connectionOption.rdp5_performanceflags &= ~0x00000100;
			} else {
				connectionOption.rdp5_performanceflags |= 0x00000100;
			}
		}

		/**
		 * Sets the performance flags for all desktop effects at once.
		 */
		public void setAllDesktopEffectsEnabled(boolean enabled) {
			if (enabled) {
				// Overwrites every earlier bit: 0x02 + 0x80 + 0x100 = 0x182, leaving 0x01, 0x04,
				// 0x08, 0x20 and 0x40 clear.
				connectionOption.rdp5_performanceflags = (0x00000002
						+ 0x00000080 + 0x00000100);
			} else {
				// Sum is 0x6F (111); font smoothing 0x80 and composition 0x100 end up clear.
				connectionOption.rdp5_performanceflags = (0x00000001 + 0x00000002
						+ 0x00000004 + 0x00000008 + 0x00000020 + 0x00000040);
			}
		}

		public SeamlessChannel getSeamlessChannel() {
			return seamlessChannel;
		}

		public void setSeamlessChannel(SeamlessChannel seamlessChannel) {
			this.seamlessChannel = seamlessChannel;
		}
		
		/*************************************************************************/	

		protected boolean addChannel(VChannel channel) {
			// Turns a registration failure into false after printing the trace; each caller
			// decides whether that is fatal.
			try {
				channels.register(channel);
				return true;
			} catch (RdesktopException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Adds and initializes the sound channel.
		 **/
		protected void initSoundChannel() throws RdesktopException {	  
		// Repeat calls return here, so the channel is built and registered once per connection
		// object.
		if (soundChannel != null)
		  return;
		soundChannel = new SoundChannel(commonParam,connectionOption);
		if (!addChannel(soundChannel))
		  throw new RdesktopException("Unable to add sound channel");
	  }
	  
	  /**
	   * Adds and initializes the rdpdr channel.
	   **/
	  protected void initRdpdrChannel() throws RdesktopException {	  
		if (rdpdrChannel != null)
		  return;
		rdpdrChannel  = new RdpdrChannel(commonParam,connectionOption);
		if (!addChannel(rdpdrChannel))
		  throw new RdesktopException("Unable to add rdpdr channel");
	  } 

		/**
		 * Adds and initializes the clipboard channel.
		 **/
		protected void initClipChannel() throws RdesktopException {
			if (clipChannel != null)
				return;
			clipChannel = new ClipChannel(commonParam,connectionOption);
			if (!addChannel(clipChannel))
				throw new RdesktopException("Unable to add clip channel");
			// The link is made only when the seamless channel already exists; initSeamlessChannel
			// does not make it, so calling order decides whether the two are joined.
			if (seamlessChannel != null) {
				seamlessChannel.setClip(clipChannel);
			}
		}

		/**
		 * Adds and initializes the seamless channel.
		 **/
		protected void initSeamlessChannel() throws RdesktopException {
			// Seamless mode is switched on even when the channel already exists, and this method
			// does not throw when addChannel returns false.
			connectionOption.seamless_active = true;
			if (seamlessChannel != null) return;
			seamlessChannel = new SeamlessChannel(commonParam,connectionOption);
			addChannel(seamlessChannel);
		}
		
		/**
		 * Sets the shell/application to be started upon connection. 
		 * 
		 * @param shell -
		 *            Shell/application to be launched.
		 */
		public void setShell(String shell) {
			connectionOption.command = shell;
		}
		
		public void setSeamForm(boolean enabled){
			connectionOption.seamless_active=enabled;
		}
		
		/**
		 * Enable/Disable RDP packet compression
		 * @param packetCompression
		 */
		public void setPacketCompression(boolean packetCompression) {
			connectionOption.packet_compression = packetCompression;
		}

		public void setInputMethod(String inputMethod) {
			// Strings other than these two leave the setting as it was; a null argument throws
			// NullPointerException.
			if (inputMethod.equalsIgnoreCase("scancode")) connectionOption.supportUnicodeInput = false;
			else if (inputMethod.equalsIgnoreCase("unicode")) connectionOption.supportUnicodeInput = true;
		}

		/** Returns an increasing event timestamp, wrapping back to 1. */
		public static int getTime() {
			// Values run from 1 to Integer.MAX_VALUE - 1: with time at MAX_VALUE - 1 the increment
			// reaches MAX_VALUE, which is reset, so 1 is returned.
			time++;
			if (time == Integer.MAX_VALUE)
				time = 1;
			return time;
		}

		/** Handles mouse movement in SEAMLESS window **/
		public void sendMouseEvent(int type, int x, int y) {
			// Input is silently dropped before running() creates the connection and after exit()
			// clears it.
			if (null == rdpConnection)
				return;    
			int time = getTime();
			// The mouse flags go in the first value slot after the event kind and the coordinates
			// in the next two.
			rdpConnection.sendInput(time, RDP_INPUT_MOUSE, type, x, y);
		}

		public void sendUnicode(int code) {
			if (null == rdpConnection) return;
			rdpConnection.sendUnicode(code);
		}
		
		public void sendKeyInput(int keyCode, int flags) {
			if (null == rdpConnection)
				return;
			int time = getTime();
			// For scancodes the slots hold key code and flags; the last slot is 0.
			rdpConnection.sendInput(time, RDP_INPUT_SCANCODE, keyCode, flags, 0);

		}

		/** Forwards seamless window messages to the server **/
		public void sendPosition(long id, int x, int y, int width, int height) {    
			// Each seamless window call below is a no-op until a seamless channel has been set.
			if (null == seamlessChannel){
				return;
			}
			seamlessChannel.sendPosition(id, x, y, width, height);
		}

		public void sendState(long id, int state) {
			if (null == seamlessChannel){
				return;
			}
			seamlessChannel.sendState(id, state);
		}

		public void destroyWindow(long id) {
			if (null == seamlessChannel){
				return;
			}
			seamlessChannel.seamless_send_destroy(id);
		}

		public void focusWindow(long id) {
			if (null == seamlessChannel){
				return;  
			}
			seamlessChannel.sendFocus(id);
		}
		
		/**
		 * Disconnects from the remote host.
		 */
		public void exit() {
			// In seamless mode the server is asked to run logoff over the channel and
			// rdpConnection is left set; otherwise the protocol connection is closed and cleared.
			if (connectionOption.seamless_active && seamlessChannel != null) {
				seamlessChannel.seamless_send_spawn("logoff");
			} else if (null != rdpConnection) {
				rdpConnection.disconnect();
				rdpConnection = null;
			}

			// close the tunnel
			if (rdpTunnel != null) rdpTunnel.close();
			try {
				// Waits up to 500 ms for the session thread to end, then interrupts it if it is
				// still running.
				if (this.isAlive()) this.join(500);
				if (this.isAlive()) this.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try { java.lang.Runtime.getRuntime().gc(); } catch(Exception exp) {}
		}

		private boolean keep_running = false;

		private String failedMsg = null;
		
		public void running() {
			// 51 is 0x33; OR-ing in 8 gives 0x3B (59).
			int logonflags = 51; // normal logon flags
			// One-element arrays act as output parameters that mainLoop fills.
			boolean[] deactivated = new boolean[1];
			int[] ext_disc_reason = new int[1];

			logonflags |= 8; // auto logon

			tryNumber ++;
			
			// A new Rdp5 is made on each call; the retry loop below reuses it for every attempt.
			rdpConnection = new Rdp5(channels,commonParam,connectionOption);
			commonParam.rdp = rdpConnection;
			connectionOption.loggedon = false;
			connectionOption.readytosend = false;
			connectionOption.grab_keyboard = false;
			
			// ensure server connection with IPv4 address
			// otherwise the InetAddress.getAllByName(connectionOption.hostname) will
			// not work even if in the hosts file of Windows like below:
			//		127.0.0.1               localhost
			if (connectionOption.hostname.equalsIgnoreCase("localhost")) connectionOption.hostname = "127.0.0.1";
			this.keep_running = true;
		
			int failed = 0;
			// The loop repeats only through the RdesktopException branch before readytosend is
			// set; every other branch shown sets keep_running to false.
			while (this.keep_running) {
				if (rdpConnection != null) {
					try {
						// The host name is resolved on every attempt; the localhost rewrite above
						// changes the stored option itself.
						rdpConnection.connect(connectionOption.username, InetAddress
								.getByName(connectionOption.hostname), logonflags,
								connectionOption.domain, connectionOption.password,
								connectionOption.command, connectionOption.directory);

						if (this.keep_running) {
							// Blocks here for the whole session until the server ends it.
							rdpConnection.mainLoop(deactivated, ext_disc_reason);

							// the session ended without deactivation
							if (!deactivated[0]) {
								this.disconnect();
								textDisconnectReason(ext_disc_reason[0]);
							}
							
							this.keep_running = false;
							// the logon failed during the protocol security layer if
							// the connection is closed while readytosend is still false
							if (!connectionOption.readytosend) this.disconnect();
						}
					} catch (ConnectionException e) {
						e.printStackTrace();
						failedMsg = e.getMessage();
						this.keep_running = false;
						failed = 1;
					} catch (UnknownHostException e) {
						e.printStackTrace();
						failedMsg = e.getMessage();
						this.keep_running = false;
						failed = 1;
					} catch (SocketException s) {
						s.printStackTrace();
						// A socket error counts as a failure only if the connection still reports
						// connected; if it is already closed, the loop ends without recording one.
						if ( rdpConnection.isConnected() ) {
							failedMsg = s.getMessage();
							failed = 1;
						}
						this.keep_running = false;
					} catch (RdesktopException e) {
						e.printStackTrace();
						failedMsg = e.getMessage();
						// if the connection fails before the licence negociation completed
						if (!connectionOption.readytosend) {
							System.out.println("The terminal server reset connection before licence negotiation completed.\nPossible cause: terminal server could not connect to licence server.");
							if (null != rdpConnection && rdpConnection.isConnected() ) {
								rdpConnection.disconnect();
							}
							System.out.println("Retrying connection...");
							this.keep_running = true;
						} else {
							this.keep_running = false;
							failed = 1;
						}
					} catch (Exception e) {
						System.err.println("[" + this.getServer() + "] An error occured: " + e.getClass().getName() + " "
								+ e.getMessage());
						e.printStackTrace();
						this.keep_running = false;
					}
				} else {
					System.out.println("The communications layer could not be initiated!");
				}
			}
		}
		
		public void Connect() throws ConnectionException {
			// Precondition: rdpConnection must already be assigned, as running() does; here it is
			// only published, not created.
			commonParam.rdp = rdpConnection;			
            loggedon = false;
            readytosend = false;
	
            int logonflags = 51; // normal logon flags
            logonflags |= 8; // auto logon
			String server = connectionOption.hostname;
			
			logger.info("Connecting to "+connectionOption.hostname+":"+connectionOption.port+" ...");
			// Only the local copy is rewritten, so unlike running() the option keeps "localhost".
			if (server.equalsIgnoreCase("localhost")) server = "127.0.0.1";
	
			try{
                rdpConnection.connect(connectionOption.username, InetAddress
                                .getByName(server), logonflags,
                                connectionOption.domain, connectionOption.password,
                                connectionOption.command, connectionOption.directory);
                // Encryption is cleared only after a successful connect when packet encryption was
                // not requested.
                if (!connectionOption.packet_encryption)
                	connectionOption.encryption = false;
                logger.info("Connection successful");
			}catch (UnknownHostException e) {
				System.out.println("connect faild");
				// Host lookup failures are only logged through error() and not rethrown; other
				// failures leave the method as ConnectionException or unchecked exceptions.
				error(e, true);
			}
		}
				
		public void mainloop() throws IOException, RdesktopException, CryptoException {
			boolean[] deactivated = new boolean[1];
			int[] ext_disc_reason = new int[1];
			// Blocks until the session ends and fills the deactivation flag and extended reason.
			rdpConnection.mainLoop(deactivated, ext_disc_reason);
			System.out.println(ext_disc_reason[0]);
			if( deactivated[0] ) disconnect();
			else {
						String reason = textDisconnectReason(ext_disc_reason[0]);
						System.out.println(reason);
						// Example: reason 3 (idle timeout) passes this test, matches the next one,
						// is logged as a warning and sends a fixed message to the client; reason 0
						// reaches the plain disconnect().
						if (ext_disc_reason[0] == exDiscReasonAPIInitiatedDisconnect
								|| ext_disc_reason[0] == exDiscReasonAPIInitiatedLogoff) {
							disconnect();
						} else if (ext_disc_reason[0] >= 2) {
							reason = textDisconnectReason(ext_disc_reason[0]);
							logger.warn("Connection terminated: " + reason);
							disconnect("连接被切断");
						} else {
							disconnect();
						}
				}
		}
				 
				
		private void exit(int status){
			disconnect();
			java.lang.System.gc();
		}

		public void disconnect() {
			disconnect("");
		}
			  
		public void disconnect(String msg) {
			// Tunnel, session and protocol work happens only while connected; the final exit runs
			// in every case.
			if (null != rdpConnection && rdpConnection.isConnected()) {
					if (rdpTunnel != null) {
						// clear the session cache
						String ip = rdpTunnel.getSocketConnection().httpRequest().remoteAddress().toString();
					    // Keeps the text before the last colon, dropping the port; a string with
					    // no colon makes substring throw.
					    ip = ip.substring(0, ip.lastIndexOf(":"));
						
						// Store key joins client address, target host, port and user with hyphens;
						// the session key is the socket connection's hash code.
						String serverId = ip + "-" + connectionOption.hostname + "-" + connectionOption.port + "-" + connectionOption.username;
					    String sessionId = String.valueOf(rdpTunnel.getSocketConnection().hashCode());
					    
					    SessionStore sessionInstance = SessionStore.getInstance();
					    // clear the information of the server
					    sessionInstance.removeServer(serverId);
					    // clear the session information
					    sessionInstance.remove(sessionId);
					    
						// The client receives "1C" followed by msg, which is empty when called
						// through disconnect().
						rdpTunnel.getSocketConnection().send("1C"+msg);
					}
					rdpConnection.disconnect();
					logger.info("Disconnected");
			}
			// Ends the JVM only when DebugConfig.SystemExit is set; otherwise only garbage
			// collection is requested.
			exit(0, true);
		}

		public static void exit(int status, boolean sysexit) {		
			java.lang.System.gc();
			
			// only a stand alone application may terminate the JVM itself;
			// terminating it would also end all the web requests.
			if (sysexit && DebugConfig.SystemExit)
			{			
				System.exit(status);
			}
		}
		
		public ConnectionOption getOption(){
			return connectionOption;
		}
		
		/**
		 * Logs class name and message at fatal level; sysexit has no effect in this method.
		 */
		public void error(Exception e, boolean sysexit) {
			try {
				String className = e.getClass().getName(), message = e.getMessage();
	
				logger.fatal(className + ": " + message);	
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/*****************************************************************
		 *                              extended disconnect reason codes
		 *****************************************************************/
		public static final int exDiscReasonNoInfo = 0;

		public static final int exDiscReasonAPIInitiatedDisconnect = 1;

		public static final int exDiscReasonAPIInitiatedLogoff = 2;

		public static final int exDiscReasonServerIdleTimeout = 3;

		public static final int exDiscReasonServerLogonTimeout = 4;

		public static final int exDiscReasonReplacedByOtherConnection = 5;

		public static final int exDiscReasonOutOfMemory = 6;

		public static final int exDiscReasonServerDeniedConnection = 7;

		public static final int exDiscReasonServerDeniedConnectionFips = 8;

		public static final int exDiscReasonLicenseInternal = 0x100;

		public static final int exDiscReasonLicenseNoLicenseServer = 0x101;

		public static final int exDiscReasonLicenseNoLicense = 0x102;

		public static final int exDiscReasonLicenseErrClientMsg = 0x103;

		public static final int exDiscReasonLicenseHwidDoesntMatchLicense = 0x104;

		public static final int exDiscReasonLicenseErrClientLicense = 0x105;

		public static final int exDiscReasonLicenseCantFinishProtocol = 0x106;

		public static final int exDiscReasonLicenseClientEndedProtocol = 0x107;

		public static final int exDiscReasonLicenseErrClientEncryption = 0x108;

		public static final int exDiscReasonLicenseCantUpgradeLicense = 0x109;

		public static final int exDiscReasonLicenseNoRemoteConnections = 0x10a;


		/*****************************************************************
		 *                              convenience text translation method for
		 *                                              extended disconnect reason code
		 *****************************************************************/
		public static String textDisconnectReason(int reason) {
			String text;

			// Named codes map one to one; other values reach the default branch.
			switch (reason) {
			case exDiscReasonNoInfo:
				text = "No information available";
				break;

			case exDiscReasonAPIInitiatedDisconnect:
				text = "Server initiated disconnect";
				break;

			case exDiscReasonAPIInitiatedLogoff:
				text = "Server initiated logoff";
				break;

			case exDiscReasonServerIdleTimeout:
				text = "Server idle timeout reached";
				break;

			case exDiscReasonServerLogonTimeout:
				text = "Server logon timeout reached";
				break;

			case exDiscReasonReplacedByOtherConnection:
				text = "Another user connected to the session";
				break;

			case exDiscReasonOutOfMemory:
				text = "The server is out of memory";
				break;

			case exDiscReasonServerDeniedConnection:
				text = "The server denied the connection";
				break;

			case exDiscReasonServerDeniedConnectionFips:
				text = "The server denied the connection for security reason";
				break;

			case exDiscReasonLicenseInternal:
				text = "Internal licensing error";
				break;

			case exDiscReasonLicenseNoLicenseServer:
				text = "No license server available";
				break;

			case exDiscReasonLicenseNoLicense:
				text = "No valid license available";
				break;

			case exDiscReasonLicenseErrClientMsg:
				text = "Invalid licensing message";
				break;

			case exDiscReasonLicenseHwidDoesntMatchLicense:
				text = "Hardware id doesn't match software license";
				break;

			case exDiscReasonLicenseErrClientLicense:
				text = "Client license error";
				break;

			case exDiscReasonLicenseCantFinishProtocol:
				text = "Network error during licensing protocol";
				break;

			case exDiscReasonLicenseClientEndedProtocol:
				text = "Licensing protocol was not completed";
				break;

			case exDiscReasonLicenseErrClientEncryption:
				text = "Incorrect client license enryption";
				break;

			case exDiscReasonLicenseCantUpgradeLicense:
				text = "Can't upgrade license";
				break;

			case exDiscReasonLicenseNoRemoteConnections:
				text = "The server is not licensed to accept remote connections";
				break;

			default:
				// Bounds are exclusive: 0x1001 and 0x7ffe give the protocol-error text, while
				// 0x1000, 0x7fff and 9 give the unknown text.
				if ((reason > 0x1000) && (reason < 0x7fff)) {
					text = "Internal protocol error";
					break;
				}
				text = "Unknown reason";
			}

			return text;
		}

		public void sendClipData(String data) {
			if (null == clipChannel){
				return;  
			}
			// Hands the text to the clipboard channel as the answer to a data request; without
			// that channel the call does nothing.
			clipChannel.handle_data_request(data);
		}
}
