package au.com.belvivik.msign;

import android.content.Context;
import android.content.Intent;

import au.com.belvivik.msign.security.CryptoUtils;

import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IdentityBroadcaster {

    private static IdentityBroadcaster instance;


    private IdentityBroadcaster(){

    }

    public static IdentityBroadcaster getInstance(){
        if(instance == null) instance = new IdentityBroadcaster();
        return instance;
    }

    private ScheduledExecutorService executor = null;

    private void broadcastIdentity(Context context) {
        try {
            String pn = context.getPackageName();

            String random = null;
            if(App.getRandom(context) == null) {
                SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
                byte[] rand = new byte[16];
                secureRandom.nextBytes(rand);
                random =  CryptoUtils.toHex(rand);
                App.setRandom(context, random);
            } else {
                random = App.getRandom(context);
            }

            App.setPhoneNumber(context, CryptoUtils.sha512Hex(new byte[][]{pn.getBytes()}));

            context.sendBroadcast(new Intent().setAction("MSIGN_BROADCAST").putExtra("data", random).putExtra("pn", CryptoUtils.sha512Hex(new byte[][]{pn.getBytes()})));

        } catch (Throwable ignored){
            ignored.printStackTrace();
        }
    }

    public void startBroadcasting(Context context){
        if(executor == null) {
            executor = Executors.newScheduledThreadPool(1);
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    broadcastIdentity(context);
                }
            }, 0, 3, TimeUnit.SECONDS);
        }
    }
}
