package app.crypto;

import java.util.HashMap;

import d.a.b.x.a_2;

class ValueMapHolderTwo extends a_2<HashMap<String, KeyRecord>> {

    final PinVault owner;

    ValueMapHolderTwo(PinVault owner) {
        this.owner = owner;
    }
}
