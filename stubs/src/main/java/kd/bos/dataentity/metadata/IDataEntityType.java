/* Stand-in for the host platform: an entity type with its properties by name. */
package kd.bos.dataentity.metadata;

import java.util.Map;

public interface IDataEntityType {
    String getName();

    Map<String, IDataEntityProperty> getProperties();
}
