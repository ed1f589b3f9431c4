/*
 * Builds the dialog that edits a card's title: a text field filled with the current title, OK and
 * Cancel buttons. The title is read from the "title" entry of the saved state when the dialog is
 * recreated, or from the fragment arguments otherwise, and is empty when neither exists. OK is
 * handled by TitleDialogConfirmListener, which receives this fragment and the text field.
 */
package com.oblavo.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.oblavo.android.R;

import javax.inject.Inject;

import roboguice.event.EventManager;
import roboguice.fragment.RoboDialogFragment;

public class EditTitleDialogFragment extends RoboDialogFragment 
{
    @Inject private LayoutInflater layoutInflater;
    @Inject EventManager eventManager;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // Use the Builder class for convenient dialog construction

        Bundle args = savedInstanceState;
        // When the dialog is recreated, the saved bundle is used in place of the arguments.
        if( savedInstanceState == null)
            args = getArguments();
        
        String title = "";
        if( args != null)
            title = args.getString("title");
            
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit_title_title);
        View view = layoutInflater.inflate(R.layout.frag_edit_title, null);
        builder.setView(view);
        TextView text = (TextView)view.findViewById(R.id.text);
        text.setText(title);
        builder.setPositiveButton(android.R.string.ok, new TitleDialogConfirmListener(this, text));
        // With no listener, Cancel only closes the dialog and the title is left as it was.
        builder.setNegativeButton(android.R.string.cancel, null);
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
