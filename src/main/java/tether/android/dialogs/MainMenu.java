/*
 * Shows the main menu as a column of buttons, each of which dismisses the menu before its action.
 * The actions are showing the log, opening DownloadPCFiles, InstructionsPrompt or
 * RegistrationPrompt, and calling Tether.ShowOrderPage. Cancel only dismisses the menu. Buy Now is
 * added only when the license status text is not "Registered", so a registered user sees one
 * button fewer.
 */
package tether.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import tether.android.premium.Tether;

public class MainMenu extends Dialog
{

	public MainMenu( Context context )
	{
		super( context );

		this.setTitle( "Tether Menu" );

		final MainMenu menu = this;

		LinearLayout Container = new LinearLayout( context );
		Container.setOrientation( LinearLayout.VERTICAL );
		this.setContentView( Container );

		Button LogButton = new Button( context );
		LogButton.setText( "Show Log" );
		LogButton.setWidth( 150 );
		LogButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				menu.dismiss();
				Tether.MainLog.Show();
			}
		} );
		Container.addView( LogButton );

		Button PCButton = new Button( context );
		PCButton.setText( "Download PC Files" );
		PCButton.setWidth( 150 );
		PCButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				menu.dismiss();
				// Follow-up dialogs are built on Tether.current rather than on this menu's
				// context.
				new DownloadPCFiles( Tether.current ).show();
			}
		} );
		Container.addView( PCButton );

		Button InstructionButton = new Button( context );
		InstructionButton.setText( "Get Instructions" );
		InstructionButton.setWidth( 150 );
		InstructionButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				menu.dismiss();
				new InstructionsPrompt( Tether.current ).show();
			}
		} );
		Container.addView( InstructionButton );

		// The check compares the displayed text of Tether.LicenseStatus exactly, so any other
		// value, even one differing only in case, still shows Buy Now.
		if ( !Tether.LicenseStatus.getText().equals( "Registered" ) )
		{
			Button OrderButton = new Button( context );
			OrderButton.setText( "Buy Now" );
			OrderButton.setWidth( 150 );
			OrderButton.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					menu.dismiss();
					Tether.ShowOrderPage();
				}
			} );
			Container.addView( OrderButton );
		}

		Button RegisterButton = new Button( context );
		RegisterButton.setText( "Register" );
		RegisterButton.setWidth( 150 );
		RegisterButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				menu.dismiss();
				new RegistrationPrompt( Tether.current ).show();
			}
		} );
		Container.addView( RegisterButton );

		Button CancelButton = new Button( context );
		CancelButton.setText( "Cancel" );
		CancelButton.setWidth( 150 );
		CancelButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				menu.dismiss();
			}
		} );
		Container.addView( CancelButton );
	}
}
