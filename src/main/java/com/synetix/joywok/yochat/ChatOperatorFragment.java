/*
 * A fragment whose delete button asks the hosting ChatActivity to delete the selected messages.
 */
package com.synetix.joywok.yochat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synetix.joywok.R;

public class ChatOperatorFragment extends Fragment {

	View.OnClickListener deleteListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The cast requires the host activity to be a ChatActivity; any other host throws a
			// ClassCastException on click.
			ChatActivity chatAct = (ChatActivity) getActivity();
			chatAct.deleteSelectedMessages();
		}
	};
	
	public ChatOperatorFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chat_operator, container, false);
                
        View view = rootView.findViewById(R.id.buttonDelete);
        view.setOnClickListener(deleteListener);
        
		return rootView;
	}

}
