/*
 * Immutable pair of strings, set once in the constructor and read back through the two getters.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

public class CustomerInfo2 {
    private final String key;
    private final String value;

    public CustomerInfo2(String key, String value){
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
