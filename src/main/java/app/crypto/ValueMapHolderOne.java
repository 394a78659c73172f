/*
 * Captures HashMap<String, KeyRecord> as a Gson TypeToken and keeps the PinVault passed in.
 */
package app.crypto;

import java.util.HashMap;

import com.google.gson.reflect.TypeToken;

class ValueMapHolderOne extends TypeToken<HashMap<String, KeyRecord>> {

    final PinVault owner;

    ValueMapHolderOne(PinVault owner) {
        this.owner = owner;
    }
}
