/*
 * Gson TypeToken for a HashMap<String, KeyRecord>, holding the PinVault it was built with.
 */
package app.crypto;

import java.util.HashMap;

import com.google.gson.reflect.TypeToken;

class ValueMapHolderThree extends TypeToken<HashMap<String, KeyRecord>> {

    final PinVault owner;

    ValueMapHolderThree(PinVault owner) {
        this.owner = owner;
    }
}
