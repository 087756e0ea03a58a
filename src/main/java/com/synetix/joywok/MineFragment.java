/*
 * Builds the "mine" tab: a set of entry rows that each open another screen, plus a network row
 * that shows the current domain's logo, name and description. onCreateView wires the rows to
 * onClick, which maps the clicked view's id to an activity and starts it with a fade. The network
 * row has its own listener that opens CreateNetworkActivity in edit mode. refresh() and
 * refresh(JMDomain) fill or hide the network row from the domain held by the shared JWDataHelper.
 * They use view fields assigned in onCreateView, so they can only run after it.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.JoyMailActivity;
import com.synetix.joywok.task.TaskActivity;

public class MineFragment extends Fragment implements View.OnClickListener {

    /**
     * Public and assigned in onCreateView, so it stays null until the view has been created.
     */
    public View mail;
    private View rlNetwork;
    private ImageView networkLogo;
    private TextView networkName;
    private TextView networkDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.mine_fragment, container, false);
        // Every direct child of the root gets this fragment as its click listener; a child whose
        // id matches no case in onClick falls to the default branch and does nothing.
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View v = rootView.getChildAt(i);
            v.setOnClickListener(this);
        }
        // The named buttons are looked up anywhere in the tree, so rows nested deeper than the
        // root's direct children still reach onClick.
        View setting = rootView.findViewById(R.id.buttonSetting);
        setting.setOnClickListener(this);
        View group = rootView.findViewById(R.id.buttonGroup);
        group.setOnClickListener(this);
        View file = rootView.findViewById(R.id.buttonFile);
        file.setOnClickListener(this);
        View task = rootView.findViewById(R.id.taskApp);
        task.setOnClickListener(this);
        mail = rootView.findViewById(R.id.buttonMail);
        mail.setOnClickListener(this);
        //BusinessApp
        View app = rootView.findViewById(R.id.businessApp);
        app.setOnClickListener(this);
        //network
        rlNetwork = rootView.findViewById(R.id.rl_network);
        networkLogo = (ImageView) rootView.findViewById(R.id.iv_logo);
        networkName = (TextView) rootView.findViewById(R.id.tv_network_name);
        networkDescription = (TextView) rootView.findViewById(R.id.tv_network_description);
        // The network row does not go through onClick: it opens CreateNetworkActivity with
        // EditNetworkData set to true.
        rlNetwork.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CreateNetworkActivity.class);
                intent.putExtra("EditNetworkData", true);
                // Started through the host activity with request code 2, so the result is
                // delivered to the activity's onActivityResult rather than to this fragment's.
                getActivity().startActivityForResult(intent, 2);
            }
        });
        // Fills the network row at once, now that every view field it touches is assigned.
        refresh();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Each case calls overridePendingTransition right after startActivity, which is what makes
        // that transition use the fade animations.
        switch (v.getId()) {
            case R.id.buttonFile:
                Intent file = new Intent(getActivity(), FileActivity2.class);
                startActivity(file);
                getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.buttonGroup:
                Intent group = new Intent(getActivity(), GroupActivity.class);
                startActivity(group);
                getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.taskApp:
                Intent task = new Intent(getActivity(), TaskActivity.class);
                startActivity(task);
                getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.buttonMail:
                Intent mail = new Intent(getActivity(), JoyMailActivity.class);
                startActivity(mail);
                getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.businessApp:
                Intent app = new Intent(getActivity(), BusinessAppActivity2.class);
                startActivity(app);
                getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.buttonSetting:
                Intent setting = new Intent(getActivity(), AppSettingActivity.class);
                startActivity(setting);
                getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }

    public void refresh() {
        JWDataHelper helper = JWDataHelper.shareDataHelper();
        JMDomain domain = helper.getCurrentDomain();
        refresh(domain);
    }

    /**
     * domain must not be null, because its type is read first. An enterprise domain
     * ("jw_domain_enterprise") hides the whole network row. Any other type shows the row again and
     * rewrites logo, name and description, so moving away from an enterprise domain brings the row
     * back.
     */
    public void refresh(JMDomain domain) {
        JWDataHelper helper = JWDataHelper.shareDataHelper();
        if ("jw_domain_enterprise".equals(domain.type)) {
            rlNetwork.setVisibility(View.GONE);
        } else {
            rlNetwork.setVisibility(View.VISIBLE);
            helper.setImageToView(2, domain.logo, networkLogo, R.drawable.default_avatar,  helper.getLayoutSize(networkLogo));
            networkName.setText(domain.name);
            networkDescription.setText(domain.descr);
        }
    }
}
