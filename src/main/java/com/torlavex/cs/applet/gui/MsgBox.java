package com.torlavex.cs.applet.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;

/**
 * A modal version of MessageBox.  The message will automatically be broken up into lines based on
 * the newline character ("\n").  Call MessageBox(frame,"Sample message\nwith some\nlines.").
 */

public class MsgBox extends Dialog {
	// GUI items
	protected Button OK;
	protected MultiLineLabel  label;

// Static method for quick insertion of simple modal dialog box
	public static void MessageBox (Frame frame,String message) {
		new MsgBox (frame,message);
	}

	/**
	* Constructor
	*/
	 
	public MsgBox (Frame frame, String message) {
		super (frame,"Rational Change",true);
		this.setResizable (false);
		this.setLayout (new BorderLayout (5,5));

		Panel panel = new Panel();
		panel.setLayout (new FlowLayout (FlowLayout.CENTER,5,5));

		OK = new Button ("OK");
		label = new MultiLineLabel (message);

		this.add ("North",label);
		panel.add (OK);
		this.add ("South",panel);
		this.pack();
		this.show();
	}

	public boolean action (Event event,Object arg) {
		if (event.target == OK) {

			this.hide();
			this.dispose();
			return (true);
		}
		return (false);
	}
}
