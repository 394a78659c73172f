/*
 * Gson type token for HashMap<String, KeyRecord>; the constructor stores the given PinVault as
 * owner.
 */
package app.crypto;

import java.util.HashMap;

import com.google.gson.reflect.TypeToken;

class ValueMapHolderFour extends TypeToken<HashMap<String, KeyRecord>> {

    final PinVault owner;

    ValueMapHolderFour(PinVault owner) {
        this.owner = owner;
    }
}
