/*
 * HTTP callback that turns a successful attachment fetch into a forward: it closes the waiting
 * dialog and, when the result holds a JMAttachment, opens SnsForwardActivity from the slider's
 * activity with it as an extra.
 */
package com.synetix.joywok.image;

import android.content.Intent;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.sns.SnsForwardActivity;

import java.util.Hashtable;

class ForwardAttachmentListener extends HttpUtil.HttpUtilListener {
	final PhotoBrowserSlider slider;
	ForwardAttachmentListener(PhotoBrowserSlider slider) {
		super();
		this.slider = slider;
	}

	@Override
	public void onSuccessJson(Hashtable<String, Object> data) {
		super.onSuccessJson(data);

		JWDialog.dismissDialog(null);
		JMAttachment attachment = (JMAttachment) data.get("JMAttachment");
		if (attachment != null) {
			Intent snsIntent = new Intent(slider.activity,
					SnsForwardActivity.class);
			snsIntent.putExtra("JMAttachment", attachment);
			slider.activity.startActivity(snsIntent);
		}

	}

	@Override
	public void onFail() {
		// Failure closes the waiting dialog before the base class handling runs.
		JWDialog.dismissDialog(null);
		super.onFail();
	}
}
