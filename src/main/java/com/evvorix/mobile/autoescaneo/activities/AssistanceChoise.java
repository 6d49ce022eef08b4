/*
 * Asks the shopper whether they want assistance and routes them according to the server's reply.
 * Either button sends REQUIRES_ASSISTANCE with the choice, and the answer arrives in onOK. There
 * the parsed Status decides the next screen. In every case this screen opens another one and
 * finishes: PaymentWaiting for WAITING_TO_PAY, and AssistanceWaiting otherwise, with the KEY_AUDIT
 * extra added only for AUDIT_REQUIRED.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Status;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.HashMap;

public class AssistanceChoise extends MshopActivity implements View.OnClickListener{

	private ButtonOverlayed no = null;
	private TextViewCustomFont subtitle = null;
	private ButtonOverlayed yes = null;
	
	/**
	 * demand becomes the string "true" or "false" through concatenation. The same request serves
	 * both buttons.
	 */
	private void assistWS(boolean assist){
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
		params.put("demand", ""+assist);
		WSMessage request = new WSMessage(WSType.REQUIRES_ASSISTANCE, params, this);
		NetworkManager.getInstance().callWS(request, true, NetworkManager.RequestType.GET, this);
	}
	
	@Override
	public void onClick(View v) {
		
		if(v == yes){
			assistWS(true);
		}else if(v == no){
			assistWS(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assistance_choise);
		
		// footerBar and headerBar are inherited fields filled here.
		footerBar = (FooterBar)findViewById(R.id.footer_bar);
		footerBar.setImageOnlyMode(getResources().getDrawable(R.drawable.general_img_alcampologo));

		headerBar = (HeaderBar)findViewById(R.id.header_bar);
		headerBar.confButton(false, false);
		headerBar.gettVTitle().setText(R.string.assistancechoise_text_bartitle);
		
		subtitle = (TextViewCustomFont)findViewById(R.id.tvc_subtitle);
		subtitle.setText(R.string.assistancechoise_text_subtitle);
		
		yes = (ButtonOverlayed)findViewById(R.id.bto_yes);
		no = (ButtonOverlayed)findViewById(R.id.bto_no);
		
		yes.setOnClickListener(this);
		no.setOnClickListener(this);
	}
	
	@Override
	public void onOK(WSMessage wsMessage) {
		// Matched by identity against the enum constant; responses from other services are
		// ignored.
		if(wsMessage.getWs() == WSType.REQUIRES_ASSISTANCE){
			HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
			Status statut = (Status) result.get(DataManager.PARAM_STATUT);
			if(statut.getCode().equalsIgnoreCase(Status.AUDIT_REQUIRED)){
				Intent intent = new Intent(this,AssistanceWaiting.class);
				// AssistanceWaiting only tests that the key is present, so the value "true" is
				// never read. The extra switches that screen to audit mode, where it does not
				// poll.
				intent.putExtra(AssistanceWaiting.KEY_AUDIT,"true");
				startActivity(intent);
				finish();
			}
			else if(statut.getCode().equalsIgnoreCase(Status.WAITING_ASSISTANCE)){
				startActivity(new Intent(this,AssistanceWaiting.class));
				finish();
			}
			else if(statut.getCode().equalsIgnoreCase(Status.QUESTION_MARK)){
				startActivity(new Intent(this,AssistanceWaiting.class));
				finish();
			}
			else if(statut.getCode().equalsIgnoreCase(Status.WAITING_TO_PAY)){
				// Only this status skips the assistance wait and goes straight to payment.
				startActivity(new Intent(this,PaymentWaiting.class));
				finish();
			}
			else{
				startActivity(new Intent(this,AssistanceWaiting.class));
				finish();
			}
		}
	}
}
