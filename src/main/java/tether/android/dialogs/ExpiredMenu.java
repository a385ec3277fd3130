/*
 * Shows a dialog after the trial ends, with three stacked buttons. Buy Now calls
 * Tether.ShowOrderPage, Register closes this dialog and opens a RegistrationPrompt, and Cancel
 * closes it.
 */
package tether.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import tether.android.premium.Tether;

public class ExpiredMenu extends Dialog
{

	public ExpiredMenu( Context context )
	{
		super( context );

		this.setTitle( "Your trial has expired." );

		final ExpiredMenu menu = this;

		LinearLayout Container = new LinearLayout( context );
		Container.setOrientation( LinearLayout.VERTICAL );
		this.setContentView( Container );

		Button OrderButton = new Button( context );
		OrderButton.setText( "Buy Now" );
		OrderButton.setWidth( 150 );
		OrderButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// Unlike the other two buttons, this one leaves this dialog open.
				Tether.ShowOrderPage();
			}
		} );
		Container.addView( OrderButton );

		Button RegisterButton = new Button( context );
		RegisterButton.setText( "Register" );
		RegisterButton.setWidth( 150 );
		RegisterButton.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// Dismissing first leaves only the registration prompt on screen.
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
