/*
 * Tells json-simple's parser which containers to build: arrays become JSONArray lists and objects
 * become TreeMaps, so object keys iterate in sorted order.
 */
package app.crypto;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.parser.ContainerFactory;

public final class JsonContainerFactory implements ContainerFactory {

    @Override
    public final List creatArrayContainer() {
        return new JSONArray();
    }

    @Override
    public final Map createObjectContainer() {
        return new TreeMap<>();
    }
}
