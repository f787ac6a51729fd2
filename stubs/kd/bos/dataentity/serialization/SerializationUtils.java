// Platform stand-in: JSON serialization, handing on to Jackson.
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.SneakyThrows;

public class SerializationUtils {

    public static final ObjectMapper MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    public static String toJsonString(Object value) {
        return MAPPER.valueToTree(value).toString();
    }

    @SneakyThrows
    public static <T> T fromJsonString(String json, Class<T> type) {
        return MAPPER.readValue(json, type);
    }
}
