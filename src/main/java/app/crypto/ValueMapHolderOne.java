package app.crypto;

import java.util.HashMap;

import d.a.b.x.a_2;

class ValueMapHolderOne extends a_2<HashMap<String, KeyRecord>> {

    final PinVault owner;

    ValueMapHolderOne(PinVault owner) {
        this.owner = owner;
    }
}
