/*
 * Builds JsCommand objects whose script is a javascript: URL that calls a named page function with
 * the given arguments. Each public factory pairs a fixed function name with a ScriptArguments that
 * holds its values in order. ScriptCall joins the two into the final string when getScript is
 * called. Booleans and Integers are written as bare literals, and every other value becomes an
 * escaped single-quoted string.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import com.cyberlink.beautycircle.utility.js.script.JsCommand;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

public final class ConsultationJsBridge {
    /**
     * For example, showQRCode("a", "b") yields javascript:showQRCode('a','b').
     */
    public static JsCommand showQRCode(String name, String purchaseUri) {
        return new ScriptCall("showQRCode", new ScriptArguments(name, purchaseUri));
    }

    public static JsCommand setSomeThing(String name, String value) {
        return new ScriptCall("setSomeThing", new ScriptArguments(name, value));
    }

    public static JsCommand setConsultant(String name, String value) {
        return new ScriptCall("setConsultant", new ScriptArguments(name, value));
    }

    public static JsCommand setImage(String name, String value) {
        return new ScriptCall("setImage", new ScriptArguments(name, value));
    }

    public static JsCommand setAllCollage(String name, String value) {
        return new ScriptCall("setAllCollage", new ScriptArguments(name, value));
    }

    public static JsCommand setAllCollageOnline(String onlineUrl, String imageUrl) {
        return new ScriptCall("setAllCollageOnline", new ScriptArguments(onlineUrl, imageUrl));
    }

    public static JsCommand setAllCollageOnlineFailure() {
        return new ScriptCall("setAllCollageOnlineFailure", new ScriptArguments());
    }

    /**
     * Emits the same showQRCode function as showQRCode above; only the parameter names differ.
     */
    public static JsCommand showQrCodeAlias(String name, String value) {
        return new ScriptCall("showQRCode", new ScriptArguments(name, value));
    }

    public static JsCommand stopGenerateQRCode(String name) {
        return new ScriptCall("stopGenerateQRCode", new ScriptArguments(name));
    }

    /**
     * The flag is boxed to a Boolean and rendered without quotes, e.g. isEU("s1", true) gives
     * javascript:isEU('s1',true).
     */
    public static JsCommand isEU(String sessionId, boolean isEU) {
        return new ScriptCall("isEU", new ScriptArguments(sessionId, isEU));
    }

    public static JsCommand showFreeDialog(String name) {
        return new ScriptCall("showFreeDialog", new ScriptArguments(name));
    }

    public static JsCommand setIbonQRCode(String name, String value) {
        return new ScriptCall("setIbonQRCode", new ScriptArguments(name, value));
    }

    public static JsCommand closeDialog() {
        return new ScriptCall("closeDialog", new ScriptArguments());
    }

    public static JsCommand setLookDetail(String sessionId) {
        return new ScriptCall("setLookDetail", new ScriptArguments(sessionId));
    }

    public static JsCommand setLookDetailOnline(String name) {
        return new ScriptCall("setLookDetailOnline", new ScriptArguments(name));
    }

    public static JsCommand setLookDetailOnlineFailure() {
        return new ScriptCall("setLookDetailOnlineFailure", new ScriptArguments());
    }

    /**
     * count is boxed to an Integer and rendered unquoted, e.g. setProductInfo("lip", 2) gives
     * javascript:setProductInfo('lip',2).
     */
    public static JsCommand setProductInfo(String name, int count) {
        return new ScriptCall("setProductInfo", new ScriptArguments(name, count));
    }

    public static JsCommand setAIRecommendSetting(String sessionId, String guid, String brandName, String seriesName, String productName, int count) {
        return new ScriptCall("setAIRecommendSetting", new ScriptArguments(sessionId, guid, brandName, seriesName, productName, count));
    }

    public static JsCommand showWebPageQRCode(String name, String value, String type, int count) {
        return new ScriptCall("showWebPageQRCode", new ScriptArguments(name, value, type, count));
    }

    public static JsCommand returnToQRCode() {
        return new ScriptCall("returnToQRCode", new ScriptArguments());
    }

    public static JsCommand setEventPrefix(String name) {
        return new ScriptCall("setEventPrefix", new ScriptArguments(name));
    }

    public static JsCommand setEnv(String value) {
        return new ScriptCall("setEnv", new ScriptArguments(value));
    }

    /**
     * enable is a String, so it is quoted: showPRpageBtn("true") produces showPRpageBtn('true'),
     * not a boolean literal.
     */
    public static JsCommand showPRpageBtn(String enable) {
        return new ScriptCall("showPRpageBtn", new ScriptArguments(enable));
    }

    public static JsCommand setVirtualTryOnType(String type) {
        return new ScriptCall("setVirtualTryOnType", new ScriptArguments(type));
    }

    /**
     * Pairs a function name with its arguments; the constructor throws NullPointerException if
     * either is null.
     */
    private static final class ScriptCall implements JsCommand {

        private final String functionName;
        private final ScriptArguments arguments;

        private ScriptCall(String functionName, ScriptArguments arguments) {
            this.functionName = Objects.requireNonNull(functionName);
            this.arguments = Objects.requireNonNull(arguments);
        }

        @Override
        public String getScript() {
            // With no arguments the parentheses stay empty, e.g. javascript:closeDialog().
            return "javascript:" + functionName + "(" + arguments.toJsArguments() + ")";
        }
    }

    public static class ScriptArguments {

        private final List<Object> values;

        public ScriptArguments(Object... values) {
            // ImmutableList.copyOf fixes the values at construction and throws
            // NullPointerException for any null element, so a null argument fails here rather than
            // when the script is built.
            this.values = ImmutableList.copyOf(values);
        }

        private String toJsArguments() {
            // Lists.transform is a lazy view, so each value is converted only as join walks it;
            // values are separated by commas with no spaces.
            return Joiner.on(",").join(Lists.transform(values, new Function<Object, String>() {
                @Override
                public String apply(Object value) {
                    return toJsLiteral(value);
                }

                public String toJsLiteral(Object value) {
                    // Only Boolean and Integer stay unquoted; a Long or Double falls through to
                    // the string branch and is quoted as text.
                    if (value instanceof Boolean) {
                        return String.valueOf(((Boolean) value).booleanValue());
                    } else if (value instanceof Integer) {
                        return String.valueOf(((Integer) value).intValue());
                    } else {
                        // Escape the value so it stays a single JavaScript string literal
                        String text = String.valueOf(value);
                        // Backslashes are doubled first so the backslashes added afterwards for
                        // quotes and line breaks are not doubled again; e.g. it's becomes 'it\'s'.
                        return "'" + text.replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r") + "'";
                    }
                }
            }));
        }
    }
}
