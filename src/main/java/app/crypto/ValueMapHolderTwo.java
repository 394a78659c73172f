/*
 * Type token letting Gson read HashMap<String, KeyRecord>; owner holds the given PinVault.
 */
package app.crypto;

import java.util.HashMap;

import com.google.gson.reflect.TypeToken;

class ValueMapHolderTwo extends TypeToken<HashMap<String, KeyRecord>> {

    final PinVault owner;

    ValueMapHolderTwo(PinVault owner) {
        this.owner = owner;
    }
}
