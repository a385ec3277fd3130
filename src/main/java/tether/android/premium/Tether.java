/*
 * Hosts the app's one screen and acts as a static hub that worker threads reach through the
 * current instance. onCreate builds the main layout, shows a hex MD5 of the phone number as the
 * device code, and creates handlers on the UI thread before it calls StartupScript.run. Static
 * methods such as displayText, logText, setLicense and updatePacketCount wrap a string in a
 * Message and post it to one of those handlers, so views are changed only on the UI thread. Static
 * calls made before onCreate has set a handler hit a null reference, and their catch blocks drop
 * the call silently. The class also keeps UDP and TCP connection tables, which getConnection
 * searches for the USB reader thread.
 */
package tether.android.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.Hashtable;

import tether.android.dialogs.ExpiredMenu;
import tether.android.dialogs.MainMenu;
import tether.android.threads.PacketCounter;

public class Tether extends Activity {
	
	/**
	 * Base64 text kept as a constant; no method in this class reads it.
	 */
	public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiJ3oFOM/Nrc4VhdOM8wSpJ888lTmZGTcgjWTZpDLR49Y5ps08bd8O1aKcr1vtPWY7mkAqwvl96mLmKUGY3zZiBKejbC8JzdfUtV9IeOtMXWIrD5gY9RW++J7UfzqCGv0heRDIjqrAUxjtfRz84griW+ePz83k9APprAmqQdvYBSttc8ZEn9H7bDsij8HOdi5uwWveBQ0ckd9SpN1IfxSfaEnzviSTRfnMvpwatTIPj90wlQ0hjR83WyrSy8gIOQekqP4CRLBlalWR1Ui1z21nkJougt7uFjgDvRWmLQGre7OuuANqnYilSHojEnLSDTWZbv/5+ak90A/nnLCqbqRJQIDAQAB";
	
	/**
	 * Set at the start of onCreate and used as the Context for dialogs, intents and finish() in
	 * the static methods.
	 */
	public static Tether current;

	/**
	 * Created in onCreate on the UI thread, so their handleMessage bodies run there no matter
	 * which thread posts to them.
	 */
	private static Handler PacketCountHandler, LicenseSetHandler, RegistrationToggle, TextDisplayHandler, TextLogHandler, ShowTrialExpiredHandler, ShowOrderPageHandler;
	
	private static TextView PacketCount, MainMessage;
	public static TextView LicenseStatus;

	public static UsbThread usbThread = null;
	
	public static SharedPreferences Settings;
	
	public static TableLayout MainScreen;
	
	public static TetherLog MainLog;
	
	public static PacketCounter packetCounter = null;
	
	/**
	 * Starts true; Shutdown sets it to false.
	 */
	public static Boolean Running = true;
	
	/**
	 * PhoneCode ends up as 32 lowercase hex characters, or as a failure text if hashing the line
	 * number throws.
	 */
	public static String PhoneCode = "", DeviceId = "";

	/**
	 * Non-null exactly while the registration progress dialog is showing; RegistrationToggle
	 * relies on this to decide whether to show or dismiss.
	 */
	private static ProgressDialog RegistrationProgress;
	
	/**
	 * Keyed by Connection.computeKey over remote IP, remote port and local port, so the same
	 * triple maps to one entry per protocol.
	 */
	private static Hashtable<Long, Connection> udpConnections = new Hashtable<Long, Connection>();
    private static Hashtable<Long, Connection> tcpConnections = new Hashtable<Long, Connection>();
	
    public void onCreate(Bundle savedInstanceState) {
    	// The window feature has to be requested before any content view is set, so this call
    	// comes first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
		
        // Assigned before anything else uses current, because the dialogs below and the static
        // helpers take their Context from it.
        current = this;

        Settings = getPreferences(MODE_PRIVATE);
        
        MainScreen = (TableLayout)getLayoutInflater().inflate(R.layout.main, null);
        
        setContentView(MainScreen);
        
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        DeviceId = tm.getDeviceId();
        
        TelephonyManager tManager = (TelephonyManager)current.getSystemService(Context.TELEPHONY_SERVICE);
        
        StringBuffer hexString = new StringBuffer();
        
        try {
        	MessageDigest md = MessageDigest.getInstance("MD5");
            // Any exception here, including one from a missing line number, skips the rest of the
            // block and runs the catch path instead.
            md.update(tManager.getLine1Number().getBytes());
            byte[] messageDigest = md.digest();
            for (int i=0;i<messageDigest .length;i++) {
            	// Pads bytes below 0x10 to two digits, so 0x0A becomes "0a" and not "a"; the
            	// 16-byte digest always gives 32 characters.
            	if((messageDigest[i]&0xff)<0x10) hexString.append("0");
            	hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
             
            PhoneCode = hexString.toString();
            
    	
        }
        catch(Throwable t) {
        	PhoneCode = "Failed to get ID!";
        	// MainLog is only built further down, so on a first launch logText finds it null and
        	// posts nothing.
        	logText("Failed to get device Id, contact support.");
        	
        	AlertDialog.Builder alert = new AlertDialog.Builder(current);
        	
        	alert.setMessage("Failed to get your Device's ID. Please close Tether and contact support for assistance.")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
        	AlertDialog alertDialog = alert.create();
        	alertDialog.show();
        }
        
        ((TextView)findViewById(R.id.deviceid)).setText(PhoneCode);
        
        // These lookups must follow setContentView, or findViewById returns null for every id.
        PacketCount = (TextView)findViewById(R.id.packets);
        MainMessage = (TextView)findViewById(R.id.status);
        LicenseStatus = (TextView)findViewById(R.id.license);
        
        MainLog = new TetherLog(this);
               
    	PacketCountHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				PacketCount.setText((String)msg.obj);
    			}
    			catch(Throwable t) {}
    		}
    	};    	
    	
    	TextDisplayHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				// The instanceof check already rejects null, so a null or non-String obj is
    				// ignored without throwing.
    				if(msg.obj != null && msg.obj instanceof String) {
    					MainMessage.setText((String)msg.obj);
    					// Status text is both shown and added to the log view, while
    					// TextLogHandler only logs.
    					MainLog.LogMessage((String)msg.obj);
    				}
    			}
    			catch(Throwable t) {}
    		}
    	};
    	    	
    	TextLogHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				if(msg.obj != null && msg.obj instanceof String) MainLog.LogMessage((String)msg.obj);
    			}
    			catch(Throwable t) {}
    		}
    	};

    	LicenseSetHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				if(msg.obj != null && msg.obj instanceof String) LicenseStatus.setText((String)msg.obj);
    			}
    			catch(Throwable t) {}
    		}
    	};
    	
    	// Each message flips the registration dialog. If no dialog is showing, it shows one; if
    	// one is showing, it dismisses it. msg.what matters only on dismissal: a value of -1 then
    	// offers a retry. For example, a call with 0 shows the spinner, and a later call with -1
    	// closes it and asks whether to retry. A first call with -1 just shows the spinner.
    	RegistrationToggle = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
    			try {
    				
    				if(RegistrationProgress != null) {
    					
    					RegistrationProgress.dismiss();
    					RegistrationProgress = null;
    					
    					if(msg.what == -1) {
    						
    						AlertDialog.Builder alert = new AlertDialog.Builder(current);
    						
        					alert.setMessage("Failed to communicate with license server, you may be seeing this message because your device is unable to connect to the internet, Retry?")
    							.setCancelable(false)
    							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    								
    								public void onClick(DialogInterface dialog, int id) {
    									
    									dialog.dismiss();
    									
    									// A retry restarts registration; the spinner is shown
    									// again only if something posts another toggle.
    									StartupScript.StartRegistrationThread();
    								}
    							})
    							.setNegativeButton("No", new DialogInterface.OnClickListener() {
    								
    								public void onClick(DialogInterface dialog, int id) {
    									
    									dialog.cancel();
    								}
    							});
		
    						AlertDialog alertDialog = alert.create();
    						
    						alertDialog.show();			
    						
    					}
            				
    				}
    				else {
    					RegistrationProgress = ProgressDialog.show(current, "Checking Registration", "Please wait...", true);
    				}
    				
    			}
    			catch(Throwable t) {}
    		}
    	};
    	
    	ShowOrderPageHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
				
				// Opens the order page in whatever app handles ACTION_VIEW for an http URI.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor-site.example/android/order"));
				
				current.startActivity(myIntent);
    		}
    	};
    	
    	// The expired dialog is built here so that ExpiredMenu is created on the UI thread even
    	// when the trigger came from a worker thread.
    	ShowTrialExpiredHandler = new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
				
				(new ExpiredMenu(current)).show();
    		}
    	};    	
    	
    	// Runs last, so the handlers and views that startup code may post to already exist.
    	StartupScript.run();
    	
    }   
    
    public static void ShowTrialExpiredMenu() {
    	try {
    		ShowTrialExpiredHandler.sendEmptyMessage(0);
    	}
    	catch(Throwable t) {}
    }
    
    public static void ShowOrderPage() {
    	try {
    		ShowOrderPageHandler.sendEmptyMessage(0);
    	}
    	catch(Throwable t) {}    	
    }
    
    /**
     * Code is carried in msg.what; only -1 changes behaviour, and only when the progress dialog is
     * being dismissed.
     */
    public static void ToggleRegistrationProgress(int Code) {
    	try {
    		RegistrationToggle.sendEmptyMessage(Code);
    	}
    	catch(Throwable t) {}    	
    }

    /**
     * Unlike the other posters, there is no null guard here; before onCreate the null handler
     * throws and the count is dropped.
     */
    public static void updatePacketCount(String PacketText) {
    	try {
	    	Message m = new Message();
	    	m.obj = PacketText;
	        PacketCountHandler.sendMessage(m);
    	}
    	catch(Throwable t) {}
    }
    
    /**
     * A null MainMessage means the UI is not built yet, so the message is dropped and not queued.
     */
    public static synchronized void displayText(String message) {
    	try {
	    	if(MainMessage != null) {
		    	Message m = new Message();
			    m.obj = message;
		        TextDisplayHandler.sendMessage(m);
	    	}
    	}
    	catch(Throwable t) {}
    }
    
    public static synchronized void logText(String message) {
    	try {
	    	if(MainLog != null) {
		    	Message m = new Message();
			    m.obj = message;
		        TextLogHandler.sendMessage(m);
	    	}
    	}
    	catch(Throwable t) {}
    }
    
    public static synchronized void setLicense(String message) {
    	try {
	    	if(LicenseStatus != null) {
		    	Message m = new Message();
			    m.obj = message;
		        LicenseSetHandler.sendMessage(m);
	    	}
    	}
    	catch(Throwable t) {}
    }
    
    /**
     * shutdown also calls Tether.Shutdown, which clears Running and calls finish on current.
     */
    public void onDestroy() {
    	
    	super.onDestroy();
    	
    	if(usbThread != null) {
    		usbThread.shutdown();
    		usbThread = null;
    	}
    	
    	StartupScript.mChecker.onDestroy();
    	
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
		// When the log view is on screen, Back only swaps the main layout back in.
		if(MainLog.Displayed && keyCode == KeyEvent.KEYCODE_BACK) {
			MainLog.Hide();
			return false;
		}
    	else if (keyCode == KeyEvent.KEYCODE_BACK) {
    		
        	
    		AlertDialog alertDialog = (new AlertDialog.Builder(this)).create();
            alertDialog.setTitle("Tether");
            alertDialog.setMessage("Would you like to do?");
            
            // Home leaves the activity alive in the background, while Quit ends it through
            // Shutdown.
            alertDialog.setButton("Home", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		current.moveTaskToBack(true);
            	};
            });
            
            alertDialog.setButton2("Quit", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		Shutdown();
            	};
            });            
            
            alertDialog.setButton3("Cancel", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) { };
            });
            
        	alertDialog.show();
        	
        	return false;
    		
    	}
    	else if(keyCode == KeyEvent.KEYCODE_MENU) {
    		(new MainMenu(current)).show(); 
    		return false;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }    
    
    /**
     * Connections that are not UDP are ignored. The lookup and removal share one lock, so another
     * thread cannot change the table between them.
     */
    public static void removeUdpConnection(Connection removeCon)
    {
            if (removeCon.isUDP()) {
                    synchronized (udpConnections) {
                            if (udpConnections.containsKey(removeCon.getKey())) {
                                    udpConnections.remove(removeCon.getKey());
                            }
                    }
            }
    }

    /**
     * put replaces any existing entry with the same key, so re-adding a connection for the same
     * address triple overwrites the older object.
     */
    public static void addUdpConnection(Connection addCon)
    {
            if (addCon.isUDP()) {
                    synchronized (udpConnections) {
                            udpConnections.put(addCon.getKey(), addCon);
                    }
            }

    }

    public static void removeTcpConnection(Connection removeCon)
    {
            if (removeCon.isTCP()) {
                    synchronized (tcpConnections) {
                            if (tcpConnections.containsKey(removeCon.getKey())) {
                                    tcpConnections.remove(removeCon.getKey());
                            }
                    }
            }
    }

    public static void addTcpConnection(Connection addCon)
    {
            if (addCon.isTCP()) {
                    synchronized (tcpConnections) {
                            tcpConnections.put(addCon.getKey(), addCon);
                    }
            }

    }
    /**
     * 0x11 (17) and 6 are the IP protocol numbers for UDP and TCP. An existing entry is returned
     * when the key matches. Otherwise a new Connection bound to the current usbThread is built
     * outside the lock, and this method does not put it into either table. Any other protocol
     * value returns null.
     */
    public static Connection getConnection(int remoteIp, int remotePort, int localPort, short protocol) {
            Connection connection;
            long connKey;
            if (protocol == 0x11) {
                    synchronized (udpConnections) {
                            connKey = Connection.computeKey(remoteIp, remotePort, localPort);
                            if (udpConnections.containsKey(connKey))
                                    return udpConnections.get(connKey);
                    }

                    connection = new Connection(localPort, remoteIp, remotePort, protocol, usbThread);
            }
            
            else if(protocol == 6) {
            	
                    synchronized (tcpConnections) {
                            connKey = Connection.computeKey(remoteIp, remotePort, localPort);
                            if (tcpConnections.containsKey(connKey))
                                    return tcpConnections.get(connKey);
                    }
                    
                    connection = new Connection(localPort, remoteIp, remotePort, protocol, usbThread);

            } 
            else {
                    connection = null;    //other protocols not supported
            }

            return connection;
    }

    /**
     * finish ends the activity, and the system then runs onDestroy, which shuts down any running
     * USB thread.
     */
    public static void Shutdown() {
    	Running = false;
    	current.finish();
    }
   
}
