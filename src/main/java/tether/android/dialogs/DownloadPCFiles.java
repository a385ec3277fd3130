/*
 * Builds a dialog that lets the user choose where a downloaded setup file is written: the external
 * storage Download folder, offered only when storage reports mounted, or app-private internal
 * storage. Either choice opens a FileOutputStream and passes it to downloadFile, which starts a
 * DownloadPCFilesThread on it and shows a horizontal progress dialog. UpdateDownloadProgress
 * forwards an int to a Handler built in downloadFile. That handler reads positive values as the
 * total size and then as progress, and reads zero or below as a final status. The progress dialog,
 * handler and thread live in static fields, so each new download replaces the previous one's.
 */
package tether.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import tether.android.premium.Tether;
import tether.android.threads.DownloadPCFilesThread;

public class DownloadPCFiles extends Dialog
{

	/**
	 * Static so that handleMessage and the cancel listener can reach the progress dialog of the
	 * most recent download.
	 */
	static ProgressDialog currentProgress = null;
	private static Handler currentProgressHandler = null;
	private static DownloadPCFilesThread currentDownloadThread = null;

	public DownloadPCFiles( Context context )
	{
		super( context );
		setTitle( "Download Files to:" );
		final DownloadPCFiles files = this;

		LinearLayout MainTable = new LinearLayout( context );
		MainTable.setOrientation( LinearLayout.VERTICAL );
		this.setContentView( MainTable );

		// The SD button is added only when getExternalStorageState equals MEDIA_MOUNTED; Internal
		// Memory and Cancel are always offered.
		boolean sdCardSupported = false;
		String sdStatus = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( sdStatus ) )
		{
			sdCardSupported = true;
		}

		if ( sdCardSupported )
		{
			// SD Card mounted, allow memory selection
			Button sdCardButton = new Button( context );
			sdCardButton.setText( "SD Memory" );
			sdCardButton.setWidth( 180 );
			sdCardButton.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					// The chooser closes first, so it is gone whether or not the file can be
					// opened.
					files.dismiss();
					// Even while the SD Card reports being mounted, creating the
					// file may still fail; show an alert if it does.
					try
					{
						File TetherSetup = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/TetherSetup.exe" );
						// Any existing copy is deleted and a fresh empty file is created, so the
						// stream starts from zero length.
						if ( TetherSetup.exists() )
						{
							TetherSetup.delete();
						}
						TetherSetup.createNewFile();
						downloadFile( new FileOutputStream( TetherSetup ) );
					}
					catch ( Throwable t )
					{
						Tether.logText( "Error accessing SD memory: " + t.toString() );

						AlertDialog.Builder builder = new AlertDialog.Builder( Tether.current );
						builder.setMessage( "Failed to Create File, please ensure that your storage device is mounted." ).setCancelable(
								false ).setPositiveButton( "Ok", new DialogInterface.OnClickListener()
						{
							public void onClick( DialogInterface dialog, int id )
							{
								dialog.dismiss();
							}
						} );
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			} );
			MainTable.addView( sdCardButton );
		}
		Button internalMemButton = new Button( context );
		internalMemButton.setText( "Internal Memory" );
		internalMemButton.setWidth( 180 );
		internalMemButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				files.dismiss();
				try
				{
					// Opens a file of the same name in the app's private files directory.
					downloadFile( Tether.current.openFileOutput( "TetherSetup.exe", Context.MODE_WORLD_READABLE ) );
				}
				catch ( Throwable t )
				{
					Tether.logText( "Error accessing internal memory: " + t.toString() );
					AlertDialog.Builder builder = new AlertDialog.Builder( Tether.current );
					builder.setMessage(
							"Failed to access internal memory, please contact Tether Support." ).setCancelable( false ).setPositiveButton( "Ok",
							new DialogInterface.OnClickListener()
							{
								public void onClick( DialogInterface dialog, int id )
								{
									dialog.dismiss();
								}
							} );
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		} );
		MainTable.addView( internalMemButton );
		Button cancelButton = new Button( context );
		cancelButton.setText( "Cancel" );
		cancelButton.setWidth( 180 );
		cancelButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// cancel rather than dismiss, so any cancel listener on this chooser also runs.
				files.cancel();
			}
		} );
		MainTable.addView( cancelButton );
	}

	/**
	 * Must run on a thread with a Looper, such as the UI thread in the click handlers, because the
	 * Handler created here binds to the calling thread and handleMessage runs there.
	 */
	private static void downloadFile( FileOutputStream file )
	{
		currentProgress = new ProgressDialog( Tether.current );
		currentProgress.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
		currentProgress.setMessage( "Downloading PC Files..." );
		currentProgress.setCancelable( true );
		// A max of 2 marks that the total size has not arrived yet; handleMessage replaces it with
		// the first positive value it receives.
		currentProgress.setMax( 2 );

		currentProgress.setOnCancelListener( new OnCancelListener()
		{
			public void onCancel( DialogInterface dialog )
			{
				// Pressing the Cancel button or the back key cancels the dialog, because it is
				// cancelable, and this clears the thread's Running flag.
				currentDownloadThread.Running = false;
			}
		} );
		currentProgress.setButton( "Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				// cancel rather than dismiss, so the OnCancelListener above runs.
				dialog.cancel();
			}
		} );

		currentProgressHandler = new Handler()
		{
			@Override
			public void handleMessage( Message msg )
			{
				// For example, the messages 52000 and then 13000 set the max to 52000 and then
				// move the bar to 13000.
				if ( msg.what > 0 )
				{
					// The first positive value is the total size, later ones are progress
					if ( currentProgress.getMax() == 2 )
					{
						currentProgress.setMax( msg.what );
					}
					else
					{
						currentProgress.setProgress( msg.what );
					}
				}
				else
				{
					// Download finished, failed or was cancelled
					String Message = "Unknown Error, Try Again.";
					// Zero and any negative code other than -1 to -4 keep the "Unknown Error"
					// text.
					switch ( msg.what )
					{
						case -1:
							Message = "Download Complete.";
							break;
						case -2:
							Message = "Local Error, Check internet connectivity and try again.";
							break;
						case -3:
							Message = "Server Error, Please try again later.";
							break;
						case -4:
							Message = "Download Cancelled.";
							break;
					}
					currentProgress.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder( Tether.current );
					builder.setMessage( Message ).setCancelable( false ).setPositiveButton( "Ok", new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int id )
						{
							dialog.dismiss();
						}
					} );
					builder.create().show();
				}
			}
		};
		// The thread starts before the dialog is shown, but its messages queue on this thread and
		// are handled only after this method returns.
		currentDownloadThread = new DownloadPCFilesThread( file );
		currentDownloadThread.start();
		currentProgress.show();
	}

	public static void UpdateDownloadProgress( int Bytes )
	{
		// Sends Bytes as the message code, so it follows the size, progress and status scheme read
		// in handleMessage; downloadFile must already have set the handler.
		currentProgressHandler.sendEmptyMessage( Bytes );
	}
}
