package com.torlavex.cs.applet.gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;

/**
 * Standard MessageBox like dialog.
 */
public class MsgBox extends Dialog
{
    /**
     * Show a dialog containing only an OK button and the given message.
     * 
     * @param frame
     *            the parent frame that will be associated with this dialog.
     * @param message
     *            the message to display
     */
    public static void MessageBox(Frame frame, String message)
    {
        new MsgBox(frame, message);
    }

    /**
     * Constructor setups the UI.
     * 
     * @param frame
     *            the parent frame that will be associated with this dialog.
     * @param message
     *            the message to display
     */
    public MsgBox(Frame frame, String message)
    {
        super(frame, "Torlavex Change", true);

        this.setResizable(false);

        setLayout(new BorderLayout(5, 5));

        Panel buttonPanel = new Panel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        OK = new Button("OK");

        label = new MultiLineLabel(message);

        add("North", label);

        buttonPanel.add(OK);

        add("South", buttonPanel);
        pack();
        show();
    }

    /**
     * Process the messages the dialog may generate
     * 
     * @param event
     *            the AWT Event that occurred
     * @param obj
     *            the target of the AWT Event
     */
    public boolean action(Event event, Object obj)
    {
        if(event.target == OK)
        {
            hide();
            dispose();
            return true;
        }
        else
        {
            return false;
        }
    }

    protected Button OK;
    protected MultiLineLabel label;
}
