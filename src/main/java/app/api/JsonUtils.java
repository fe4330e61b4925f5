/*
 * Deserializes server JSON with Jackson 1.x into model objects, taking the whole object, one named
 * field, or an array under a fixed path. Each method builds its own ObjectMapper that ignores
 * unknown properties. It then peeks at the first token to require a top-level object and reads the
 * text again as a tree or a value. Non-object input and any thrown exception both yield null, so
 * null cannot tell a wrong-shaped response from a parse failure.
 */
package app.api;

import java.util.Collection;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

public abstract class JsonUtils {

    /**
     * Reads the array under "items". For example, {"items":[{...},{...}]} with ArrayList and a
     * model class gives a two-element ArrayList. A missing "items" key makes traverse() throw
     * NullPointerException, which is caught and yields null.
     */
    public static Collection parseItems(String json, Class collectionClass, Class elementClass) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonParser parser = new JsonFactory().createJsonParser(json);
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // This parser serves only to peek at the first token; the document is parsed again
            // below.
            if (parser.nextToken() == JsonToken.START_OBJECT) {
                JsonNode root = mapper.readTree(json);
                JavaType type = TypeFactory.collectionType(collectionClass, elementClass);
                return mapper.readValue(root.get("items").traverse(), type);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the whole object onto valueClass. A top-level array such as [1,2] returns null without
     * attempting the mapping.
     */
    public static Object parseObject(String json, Class valueClass) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonParser parser = new JsonFactory().createJsonParser(json);
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            if (parser.nextToken() == JsonToken.START_OBJECT) {
                return mapper.readValue(json, valueClass);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unwraps the value under the "result" key, so {"result":{...}} maps the inner object onto
     * valueClass.
     */
    public static Object parseResult(String json, Class valueClass) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonParser parser = new JsonFactory().createJsonParser(json);
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            if (parser.nextToken() == JsonToken.START_OBJECT) {
                JsonNode root = mapper.readTree(json);
                return mapper.readValue(root.get("result"), valueClass);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like parseResult, but the caller supplies the key.
     */
    public static Object parseField(String json, Class valueClass, String fieldName) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonParser parser = new JsonFactory().createJsonParser(json);
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            if (parser.nextToken() == JsonToken.START_OBJECT) {
                JsonNode root = mapper.readTree(json);
                return mapper.readValue(root.get(fieldName), valueClass);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the array at suggestion_list.facebook. If either key is missing, the null node causes
     * a NullPointerException, which is caught and yields null.
     */
    public static Collection parseSuggestions(String json, Class collectionClass, Class elementClass) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonParser parser = new JsonFactory().createJsonParser(json);
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            if (parser.nextToken() == JsonToken.START_OBJECT) {
                JsonNode root = mapper.readTree(json);
                JsonNode suggestionList = root.get("suggestion_list");
                JsonNode facebookNode = suggestionList.get("facebook");
                JavaType type = TypeFactory.collectionType(collectionClass, elementClass);
                return mapper.readValue(facebookNode.traverse(), type);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
