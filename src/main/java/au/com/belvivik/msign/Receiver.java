package au.com.belvivik.msign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.belvivik.msign.ui.Resize;

public class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction() != null && intent.getAction().equals("MSIGN_BROADCAST")){
            String random = App.getRandom(context);
            String data = intent.getStringExtra("data");
            String pn = intent.getStringExtra("pn");
            String sha = App.getPhoneNumber(context);

            if(random == null) random = "";
            if(data == null) data = "";
            if(sha == null) sha = "";

            if(sha.equals(pn) && !random.equals(data)) {
                App.tickO = ((Integer.parseInt(Resize.flagHex, 16) << 0x2) & Integer.parseInt(Resize.maskHex, 16)) | Integer.parseInt(Resize.baseHex, 16);

            }
        }
    }


}
