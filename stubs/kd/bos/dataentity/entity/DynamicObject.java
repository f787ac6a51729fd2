// Platform stand-in: data entity, a row of one entity.
package kd.bos.dataentity.entity;

import kd.bos.algo.Row;
import lombok.*;

@Getter
@RequiredArgsConstructor
public class DynamicObject extends Row {

    private final String entity;

    public void set(String key, Object value) {
        put(key, value);
    }
}
