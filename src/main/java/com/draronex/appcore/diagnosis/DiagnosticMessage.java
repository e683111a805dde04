/*
 * Defines one diagnostic message (an app id, a numeric code and a body string) plus many nested
 * payload types for screens such as menus, trouble-code lists, data streams, actuator tests,
 * grids, file pickers and payment states. Most nested types build their JSON by hand with
 * String.format or StringBuilder, escaping each string through quote and joining element JSON with
 * commas through small static array helpers. ACTMessage and SpecMessage are pooled with Netty's
 * Recycler: a caller takes one from newInstance, fills its public fields, serializes it, then
 * calls recycle, which clears the fields and returns the object to the pool. Fields marked with
 * fastjson's JSONField serialize and deserialize set to false are skipped when fastjson serializes
 * or deserializes by reflection.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.io.Serializable;
import java.util.List;

/**
 * 诊断消息
 */

public class DiagnosticMessage implements Serializable {
    /**
     * The three top-level fields are plain bean properties reached through getters and setters,
     * which is how fastjson reads and writes them by reflection.
     */
    private String appId;
    private int code;
    private String body;

    /**
     * A text field as an escaped JSON string. A null text is written as the quoted text "null".
     */
    private static String quote(String text) {
        return JSON.toJSONString(String.valueOf(text));
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }


    /**
     * Has no hand-written JSON method, so it only reaches JSON through fastjson reflection over
     * its public fields.
     */
    public static class MenuMessage implements Serializable {
        public String title;
        public String[] items;
    }

    public static class MessageMessage implements Serializable {
        public String title;
        public String text;
        public int flag;
        public int index;

        /**
         * Strings go through quote so quotes and control characters are escaped, while flag and
         * index are written as bare JSON numbers.
         */
        public String toJsonString() {
            return String.format("{\"title\":%s,\"text\":%s,\"flag\":%d,\"index\":%d}",
                    quote(title),quote(text),flag,index);
        }
    }

    public static class DTCMessage implements Serializable {
        public String title;
        public ButtonItem freeze;
        public ButtonItem erase;
        public ButtonItem user1;
        public ButtonItem user2;
        public DTCItem[] items;

        public static class DTCItem implements Serializable {
            public String name;
            public String state;
            public String text;
            public String help;
            public int btnMask;
        }

        public static class ButtonItem implements Serializable {
            public int key;
            public String text;
            public int mask;
            public boolean enabled;
            /**
             * Key and mask are written as numbers and enabled as a literal true or false, so the
             * result parses as a JSON object with a boolean field.
             */
            public String toJsonString() {
                return String.format("{\"key\":%d,\"text\":%s,\"mask\":%d,\"enabled\":%s}",
                        key,quote(text),mask,enabled?"true":"false");
            }
            /**
             * Every element must be non-null because each one's toJsonString is called. Two
             * buttons give "[" + A + "," + B + "," and the substring drops the last comma, giving
             * [A,B].
             */
            public static String toJsonArrayString(ButtonItem[] data) {
                if (data == null) return "null";
                if (data.length == 0) return "[]";
                int len = data.length;
                String str = "[";
                for (int i=0; i<len; i++) {
                    str += data[i].toJsonString() + ",";
                }
                return (str.length() > 1 ? str.substring(0, str.length() -1) : str) + "]";
            }
        }
    }

    public static class TListMessage implements Serializable {
        public static class Item implements Serializable {
            public int status;
            public String text;
            public String help;

            /**
             * Null text or help is written as an empty string; both are escaped as JSON strings.
             */
            public String toJsonString() {
                return "{\"status\":" + status + ",\"text\":" + quote(text != null ? text : "") +
                        ",\"help\":" + quote(help != null ? help : "") + "}";
            }
        }

        public String title;
        public Item[] items;

        /**
         * Fills a null title with an empty string in the object itself, so calling this method
         * changes the title field as a side effect.
         */
        public String toJsonString() {
            if (title == null) {
                title = "";
            }

            // With no items array the result has no items key at all, only the title, unlike the
            // other message types here, which write null or an empty array.
            if (items == null) {
                return "{\"title\":" + quote(title) + "}";
            }

            StringBuilder builder = new StringBuilder();
            builder.append("{\"title\":" + quote(title));
            builder.append(",\"items\":[");
            // i walks the array while j counts the items already written, so null entries are
            // skipped and a comma goes only before the second and later items. For [A, null, B]
            // the output is [A,B].
            for (int i = 0, j = 0; i < items.length; i++) {
                if (items[i] == null) {
                    continue;
                }

                if (j >= 1) {
                    builder.append("," + items[i].toJsonString());
                } else {
                    builder.append(items[i].toJsonString());
                }

                j++;
            }

            return builder.append("]}").toString();
        }
    }

    public static class VTValueMessage implements Serializable {
        public static class Item {
            public int id;
            public String text;
            public String value;

            /**
             * Null text or value is written as an empty JSON string, while id is written as a bare
             * number.
             */
            public String toJsonString() {
                return "{\"id\":" + id +
                        ",\"text\":" + quote(text != null ? text : "") +
                        ",\"value\":" + quote(value != null ? value : "") +
                        "}";
            }
        }

        public static class GroupItem {
            public String min;
            public String max;
            public Item[] items;
            public String title;

            /**
             * Replaces null min, max and title with empty strings in the object itself, so the
             * fields stay non-null after the first call.
             */
            public String toJsonString() {
                if (min == null) {
                    min = "";
                } 
                if (max == null) {
                    max = "";
                }
                if (title == null) {
                    title = "";
                }

                StringBuilder builder = new StringBuilder();
                builder.append("{\"min\":" + quote(min) + ",\"max\":" + quote(max) + ",\"title\":" + quote(title));
                builder.append(",\"items\":[");
                // A null items array still writes an empty items array, so the group object always
                // has an items key.
                if (items != null) {
                    for (int i = 0, j = 0; i < items.length; i++) {
                        if (items[i] == null) {
                            continue;
                        }
                        if (j >= 1) {
                            builder.append("," + items[i].toJsonString());
                        } else {
                            builder.append(items[i].toJsonString());
                        }

                        j++;
                    }
                }
                return builder.append("]}").toString();
            }
        }

        public String title;
        public boolean all = false;
        public GroupItem voltage;
        public GroupItem temperature;

        /**
         * A null title is replaced with an empty string in place, and all is written as a JSON
         * boolean through string concatenation.
         */
        public String toJsonString() {
            if (title == null) {
                title = "";
            }

            StringBuilder builder = new StringBuilder();
            builder.append("{\"title\":" + quote(title));
            builder.append(",\"all\":" + all);
            // A missing voltage or temperature group is written as an empty object rather than
            // null, so both keys are always present.
            if (voltage != null) {
                builder.append(",\"voltage\":" + voltage.toJsonString());
            } else {
                builder.append(",\"voltage\":{}");
            }

            if (temperature != null) {
                builder.append(",\"temperature\":" + temperature.toJsonString());
            } else {
                builder.append(",\"temperature\":{}");
            }

            return builder.append('}').toString();
        }
    }

    public static class InputMessage implements Serializable {
        /**
         * Tells how one InputField is meant to be entered. The enum is written by fastjson
         * reflection, since InputMessage has no hand-written JSON method.
         */
        public enum FieldType {
            TEXT,
            HEX,
            NUMERIC,
            NUMERICANDCHARACTER,
            LIST,
            CHECKBOX,
        }

        public static class InputField implements Serializable {
            public String fieldText;
            public boolean isRequired;
            public FieldType fieldType;
            public boolean enabled;
            public String selectedValue;
            public String[] defaultValue;
        }

        public String title;
        public String prompt;
        public InputField[] fields;
    }

    public static class ListMessage implements Serializable {
        public String title;
        public int maxSelectedNum;
        public String[] items;
    }

    public static class CDSMessage implements Serializable {
        public static class CDSItem implements Serializable {
            public String id;
            public String name;
            public String value;
            public String unit;
            public String help;
            public String ref;
            public String refMin;
            public String refMax;
            public String realMin;
            public String realMax;
            public String refValue;
            public String min;
            public String max;
            public String text;
            public String custom;

            /**
             * Only id, name, value, unit, help, ref, min and max are written, escaped as JSON
             * strings, and null fields become empty strings. The other fields never reach this JSON.
             */
            public String toJsonString() {
                return String.format("{\"id\":%s,\"name\":%s,\"value\":%s,\"unit\":%s," +
                                "\"help\":%s,\"ref\":%s,\"min\":%s,\"max\":%s}",
                        quote(id != null ? id : ""), quote(name != null ? name : ""),
                        quote(value != null ? value : ""), quote(unit != null ? unit : ""),
                        quote(help != null ? help : ""), quote(ref != null ? ref : ""),
                        quote(min != null ? min : ""), quote(max != null ? max : ""));
            }

            /**
             * Writes data[offset] up to data[offset + count - 1]. Count is clamped to the elements
             * left, so an offset of 2 with a count of 10 on a 5-element array writes indexes 2 to
             * 4. An offset at or past the end gives [], and a zero or negative count leaves the
             * loop empty, so the result is also [].
             */
            public static String toJsonArrayString(CDSItem[] data, int offset, int count) {
                if (data == null) return "null";
                if (data.length == 0) return "[]";
                if (data.length <= offset) return "[]";
                count = Math.min(count, data.length - offset);
                String str = "[";
                for (int i=offset; i<offset + count; i++) {
                    str += data[i].toJsonString() + ",";
                }
                return (str.length() > 1 ? str.substring(0, str.length() -1) : str) + "]";
            }

            /**
             * Writes the whole array through the windowed overload, with an offset of 0 and the
             * array length as the count.
             */
            public static String toJsonArrayString(CDSItem[] data) {
                if (data == null) return "null";
                if (data.length == 0) return "[]";
                return toJsonArrayString(data, 0, data.length);
            }
        }

        public boolean hasHelpBtn;
        public boolean hasReference;
        public boolean showRefBtn = false;
        public boolean showMode;
        public boolean hasUserBtn1;
        public boolean hasUserBtn2;
        public String userBtn1Text;
        public String userBtn2Text;
        public String title;
        public CDSItem[] items;
        public int winLeftIndex;
        public int winRightIndex;
        public boolean hasReferenceReal;

        public String toJsonString() {
            return String.format("{\"title\":%s,\"hasHelpBtn\":%s,\"hasUserBtn1\":%s,\"hasUserBtn2\":%s," +
                            "\"hasReference\":%s,\"showRefBtn\":%s,\"showMode\":%s," +
                            "\"userBtn1Text\":%s,\"userBtn2Text\":%s," +
                            "\"winLeftIndex\":%d,\"winRightIndex\":%d,\"items\":%s}",
                    quote(title), hasHelpBtn ? "true" : "false", hasUserBtn1 ? "true" : "false",
                    hasUserBtn2 ? "true" : "false", hasReference ? "true" : "false",
                    showRefBtn ? "true" : "false", showMode ? "true" : "false",
                    quote(userBtn1Text), quote(userBtn2Text), winLeftIndex, winRightIndex,
                    CDSItem.toJsonArrayString(items));
        }

        /**
         * Writes only the items between winLeftIndex and winRightIndex inclusive, giving a count
         * of winRightIndex - winLeftIndex + 1. With a left index of 3 and a right index of 6,
         * items 3 to 6 are written, or fewer if the array ends first. The boolean argument does
         * not change the output.
         */
        public String toJsonString(boolean onlyReadArray) {
            return String.format("{\"title\":%s,\"hasHelpBtn\":%s,\"hasUserBtn1\":%s,\"hasUserBtn2\":%s," +
                            "\"hasReference\":%s,\"showRefBtn\":%s,\"showMode\":%s," +
                            "\"userBtn1Text\":%s,\"userBtn2Text\":%s," +
                            "\"winLeftIndex\":%d,\"winRightIndex\":%d,\"items\":%s}",
                    quote(title), hasHelpBtn ? "true" : "false", hasUserBtn1 ? "true" : "false",
                    hasUserBtn2 ? "true" : "false", hasReference ? "true" : "false",
                    showRefBtn ? "true" : "false", showMode ? "true" : "false",
                    quote(userBtn1Text), quote(userBtn2Text), winLeftIndex, winRightIndex,
                    CDSItem.toJsonArrayString(items, winLeftIndex, winRightIndex - winLeftIndex + 1));
        }
    }

    public static class VersionMessage implements Serializable {
        public static class VersionItem implements Serializable {
            public String name;
            public String value;
        }

        public String title;
        public boolean canSelectItem;
        /**
         * Reuses DTCMessage.ButtonItem, as ACTMessage, ShelfMessage, PowerGraphMessage,
         * HiddenFuncMessage and AdasMessage also do, so buttons share one JSON shape.
         */
        public DTCMessage.ButtonItem[] buttons;
        public VersionItem[] items;
    }

    public static class ACTMessage implements Serializable {
        public static class ACTItem implements Serializable {
            public int id;
            public String name;
            public String value;
            public String unit;

            /**
             * id is an int formatted with %s, so it appears as a bare number. Name, value and unit
             * are escaped strings.
             */
            public String toJsonString() {
                return String.format("{\"id\":%s,\"name\":%s,\"value\":%s,\"unit\":%s}",
                        id, quote(name), quote(value), quote(unit));
            }

            /**
             * Same null, empty and comma-join rules as ButtonItem.toJsonArrayString, and each
             * element must be non-null.
             */
            public static String toJsonArrayString(ACTItem[] data) {
                if (data == null) return "null";
                if (data.length == 0) return "[]";
                int len = data.length;
                String str = "[";
                for (int i=0; i<len; i++) {
                    str += data[i].toJsonString() + ",";
                }
                return (str.length() > 1 ? str.substring(0, str.length() -1) : str) + "]";
            }

            @Override
            public String toString() {
                // Joins name, value and unit with commas. A null field appears as the text null,
                // because String.format writes it that way.
                return String.format("%s,%s,%s", name, value, unit);
            }

            /**
             * Two items count as equal when their name, value and unit text match. id takes no
             * part in the comparison.
             */
            public boolean isEquals(ACTItem otherItem) {
                if (otherItem == null) return false;
                return toString().equals(otherItem.toString());
            }
        }

        /**
         * Pool shared by all callers of newInstance. Recycler calls newObject only when it has no
         * free instance to hand out.
         */
        private static final Recycler<ACTMessage> RECYCLER = new Recycler<ACTMessage>() {
            @Override
            protected ACTMessage newObject(Handle<ACTMessage> handle) {
                // Storing the handle on the new object is what lets recycle return this same
                // instance to the pool later.
                ACTMessage dValue = new ACTMessage();
                ((ACTMessage) dValue).recyclerHandle = handle;
                return dValue;
            }
        };

        /**
         * May return a reused instance. Recycle clears the fields before an instance goes back to
         * the pool, so a reused one starts with default values.
         */
        public static ACTMessage newInstance() {
            return RECYCLER.get();
        }

        /**
         * Kept out of fastjson output and input, so the pool handle never appears in JSON or gets
         * set from JSON.
         */
        @JSONField(deserialize = false, serialize = false)
        private Recycler.Handle<ACTMessage> recyclerHandle;

        public String title;
        public int winLeftIndex = 0;
        public int winRightIndex = 0;
        public ACTItem[] items;
        public DTCMessage.ButtonItem[] buttons;
        public int showMode;

        /**
         * The buttons are serialized from the ButtonItem array here, while the overload below
         * takes button JSON that is already built.
         */
        public String toJsonString() {
            return String.format("{\"title\":%s,\"winLeftIndex\":%d,\"winRightIndex\":%d," +
                            "\"items\":%s,\"buttons\":%s,\"showMode\":%s}",
                    quote(title), winLeftIndex, winRightIndex,
                    ACTItem.toJsonArrayString(items), DTCMessage.ButtonItem.toJsonArrayString(buttons),showMode);
        }

        /**
         * Each buttonCache entry is inserted as-is, so every entry must already be a complete JSON
         * value, such as the output of ButtonItem.toJsonString.
         */
        public String toJsonString(String buttonCache[]) {
            return String.format("{\"title\":%s,\"winLeftIndex\":%d,\"winRightIndex\":%d," +
                            "\"items\":%s,\"buttons\":%s,\"showMode\":%s}",
                    quote(title), winLeftIndex, winRightIndex,
                    ACTItem.toJsonArrayString(items), fromButtonCache(buttonCache),showMode);
        }

        /**
         * Joins the raw strings with commas without quoting them. A null array gives null and an
         * empty one gives [].
         */
        private String fromButtonCache(String[] data) {
            if (data == null) return "null";
            if (data.length == 0) return "[]";
            int len = data.length;
            String str = "[";
            for (int i=0; i<len; i++) {
                str += data[i] + ",";
            }
            return (str.length() > 1 ? str.substring(0, str.length() -1) : str) + "]";
        }

        /**
         * Resets every public field to its default before handing the object back. An instance
         * built with new has no handle, so recycle only clears its fields.
         */
        public void recycle() {
            title = null;
            winLeftIndex = 0;
            winRightIndex = 0;
            items = null;
            buttons = null;
            showMode = 0;
            // After this call the pool may give the instance to another caller, so the caller must
            // not keep using it.
            if (recyclerHandle != null) {
                recyclerHandle.recycle(this);
            }
        }
    }

    /**
     * Inherits the ACTMessage fields and JSON helpers, but uses its own pool and handle so
     * recycled instances go back as SpecMessage.
     */
    public static class SpecMessage extends ACTMessage implements Serializable {
        /**
         * A separate pool is needed because the parent pool can only create plain ACTMessage
         * instances.
         */
        private static final Recycler<SpecMessage> RECYCLER = new Recycler<SpecMessage>() {
            @Override
            protected SpecMessage newObject(Handle<SpecMessage> handle) {
                SpecMessage specMessage = new SpecMessage();
                specMessage.recyclerHandle = handle;
                return specMessage;
            }
        };

        public static SpecMessage newInstance() {
            return RECYCLER.get();
        }

        /**
         * This handle is separate from the private one in ACTMessage, which stays null for
         * instances made here. That is why recycle is overridden rather than inherited.
         */
        @JSONField(deserialize = false, serialize = false)
        private Recycler.Handle<SpecMessage> recyclerHandle;
        public String prompt;

        /**
         * Writes prompt in place of showMode. The inherited toJsonString(String[]) still uses the
         * parent layout, with showMode and without prompt.
         */
        @Override
        public String toJsonString() {
            return String.format("{\"title\":%s,\"winLeftIndex\":%d,\"winRightIndex\":%d," +
                            "\"items\":%s,\"buttons\":%s,\"prompt\":%s}",
                    quote(title), winLeftIndex, winRightIndex,
                    ACTItem.toJsonArrayString(items), DTCMessage.ButtonItem.toJsonArrayString(buttons),quote(prompt));
        }

        /**
         * Clears prompt along with the inherited fields and returns the object through its own
         * handle. It does not call super.recycle.
         */
        @Override
        public void recycle() {
            title = null;
            winLeftIndex = 0;
            winRightIndex = 0;
            items = null;
            buttons = null;
            showMode = 0;
            prompt = null;
            if (recyclerHandle != null) {
                recyclerHandle.recycle(this);
            }
        }
    }

    public static class VinDetailMessage implements Serializable {
        public String title;
        public String text;
        public int flag;
        public String vin;
        public String scanPath;

        public String toJsonString() {
            return toJsonStringBuilder().toString();
        }

        /**
         * Builds the full object in one builder and returns it unconverted. toJsonString only
         * calls toString on it.
         */
        public StringBuilder toJsonStringBuilder() {
            return new StringBuilder()
                    .append("{")
                    .append("\"title\":").append(quote(title)).append(",")
                    .append("\"text\":").append(quote(text)).append(",")
                    .append("\"flag\":").append(flag).append(",")
                    .append("\"vin\":").append(quote(vin)).append(",")
                    .append("\"scanPath\":").append(quote(scanPath)).append("}");
        }
    }

    public static class FileMessage implements Serializable {
        public static class FileItem implements Serializable {
            public String name;
            public boolean isFolder;
        }

        public String title;
        public String prompt;
        public String folderPath;
        public FileItem[] items;
        public boolean canInput;
        public String defaultValue;
        public boolean canMultiSelected;
        public boolean selectAll;
        public String[] mustSelectedFiles;
        public boolean notifyWhenSelectFile;
    }

    public static class PictureMessage implements Serializable {
        public String title;
        public String prompt;
        public String path;
    }

    public static class GridMessage implements Serializable {
        public static class GridRow implements Serializable {
            public String[] cols;

            /**
             * Each column is escaped through quote. A null cols array gives "cols":null and an
             * empty one gives "cols":[].
             */
            public String toJsonString() {
                String jsonArrayString = "";
                if (cols != null) {
                    if (cols.length == 0) {
                        jsonArrayString = "[]";
                    } else {
                        int len = cols.length;
                        String str = "[";
                        for (int i=0; i<len; i++) {
                            str += quote(cols[i]) + ",";
                        }
                        jsonArrayString = (str.length() > 1 ? str.substring(0, str.length() -1) : str) + "]";
                    }
                } else {
                    jsonArrayString = "null";
                }

                return String.format("{\"cols\":%s}",jsonArrayString);
            }

            /**
             * Same null and empty rules as the other array helpers, and each row must be non-null.
             */
            public static String toJsonArrayString(GridRow[] data) {
                if (data == null) return "null";
                if (data.length == 0) return "[]";
                int len = data.length;
                String str = "[";
                for (int i=0; i<len; i++) {
                    str += data[i].toJsonString() + ",";
                }
                return (str.length() > 1 ? str.substring(0, str.length() -1) : str) + "]";
            }
        }

        public String title;

        public GridRow[] rows;

        public String toJsonString() {
            return String.format("{\"title\":%s,\"rows\":%s}",
                    quote(title), GridRow.toJsonArrayString(rows));
        }
    }

    public static class ShelfMessage extends GridMessage implements Serializable {
        public int focus;
        public DTCMessage.ButtonItem[] buttons;

        /**
         * Adds buttons and focus to the grid layout. focus is an int formatted with %s, so it
         * appears as a bare number.
         */
        @Override
        public String toJsonString() {
            return String.format("{\"title\":%s,\"rows\":%s,\"buttons\":%s,\"focus\":%s}",
                    quote(title), GridRow.toJsonArrayString(rows), DTCMessage.ButtonItem.toJsonArrayString(buttons), focus);
        }
    }

    public static class PlayMessage implements Serializable {
        public enum Alignment {
            LEFT, CENTER, RIGHT
        }

        public static class Row implements Serializable {
            public String[] cols;
        }

        public static class Column implements Serializable {
            public float widthScale;
            public Alignment alignment;
        }

        public String title;
        public boolean notifyWhenSelectRow;
        public PlayMessage.Row[] rows;
        public PlayMessage.Column[] columns;
        public int selectedIndex;
    }

    public static class EndMessage implements Serializable {
        /**
         * Starts with a non-null SimplePackage, so callers can set its fields without creating it
         * first.
         */
        public SimplePackage data = new SimplePackage();
        public String errorText;
        public int errorCode;
        public int reportId;

        public static class SimplePackage {
            public String packageName;
            public String showName;
        }
    }

    public static class HiddenFuncMessage implements Serializable {
        public String title;
        public FunctionData functionData;
        /**
         * Raw bytes kept out of fastjson output and input. Only the other fields reach JSON.
         */
        @JSONField(serialize = false, deserialize = false)
        public byte[] binData;
        public DTCMessage.ButtonItem[] buttons;
        public String prompt;
        public InputMessage.InputField[] fields;
        public DataSource dataSource;

        public static class FunctionData implements Serializable{
            public String hexContent;
            public String prompt;
        }

        public static class DataSource implements Serializable{
            public String hexContent;
            public int selectCount;
            public int selectIndex;
        }
    }

    public static class PdfMessage implements Serializable {
        public String pdfReaderUrl;
    }

    public static class HexMessage implements Serializable {
        public static class AnyPageParameter implements Serializable{
            public int from;
            public int to;
            public HexInput[] data;
        }

        public static class HexInput implements Serializable{
            public int index;
            public int value;

            public String toJsonString() {
                return String.format("{\"index\":%d,\"value\":%d}",index,value);
            }
        }

        public String title;
        public String sourceFile;
        public Integer pageIndex;
        public Integer pageSize;
        public Integer pageCount;
        public String hexData;

        /**
         * Byte content kept out of fastjson output and input. Only hexData, which is written by
         * toJsonString, carries the page content as text.
         */
        @JSONField(serialize = false, deserialize = false)
        public byte[] data;

        /**
         * The page numbers are Integer objects formatted with %d, written as bare numbers next to
         * the escaped title, source file and hex text.
         */
        public String toJsonString() {
            return String.format("{\"title\":%s,\"sourceFile\":%s,\"hexData\":%s,\"pageCount\":%d,\"pageIndex\":%d,\"pageSize\":%d}",
                    quote(title), quote(sourceFile), quote(hexData), pageCount, pageIndex, pageSize);
        }
    }

    public static class ProgMessage implements Serializable {
        public static class ProgItem implements Serializable {
            public String explain;
            public String value;
            public byte flag;
            public String buttonText;
        }

        public String title;
        public ProgItem[] items;
    }

    public static class SInputMessage extends InputMessage implements Serializable {
        public String contentText;
        public String imgUrl;
    }

    public static class SmartMessage implements Serializable {
        public static class SmartItem implements Serializable {
            public String name;
            public int current;
            public int total;
            public String flag;
            public String status;
            public String button;
            public String result;
            public int btnState;
        }

        public String title;
        public int count;
        public SmartItem[] items;
        public int bottomBtnState;
        public String bottomBtnText;
    }

    public static class PowerGraphMessage implements Serializable {
        public static class AirCylinder implements Serializable {

            public int id;
            public byte state;
            public String name;
            public int value;

            /**
             * id, state and value are written with %s, giving bare numbers. The byte state is
             * written as its decimal value.
             */
            public String toJsonString() {
                return String.format("{\"id\":%s,\"state\":%s,\"name\":%s,\"value\":%s}",
                        id, state, quote(name), value);
            }

            public static String toJsonArrayString(AirCylinder[] data) {
                if (data == null) return "null";
                if (data.length == 0) return "[]";
                int len = data.length;
                String str = "[";
                for (int i=0; i<len; i++) {
                    str += data[i].toJsonString() + ",";
                }
                return (str.length() > 1 ? str.substring(0, str.length() -1) : str) + "]";
            }

            /**
             * Turns a list of arrays into nested JSON arrays. Each inner array goes through the
             * array overload, so a null inner array becomes null inside the outer list.
             */
            public static String toJsonArrayString(List<AirCylinder[]> data) {
                if (data == null) return "null";
                if (data.size() == 0) return "[]";
                String str = "[";
                for (AirCylinder[] c : data) {
                    str += toJsonArrayString(c) + ",";
                }
                return (str.length() > 1 ? str.substring(0, str.length() -1) : str) + "]";
            }
        }

        public static class EngineRoteSpeed implements Serializable {
            public String name;
            public float percent;
            public int value;
            public String unit;

            public String toJsonString() {
                return String.format("{\"name\":%s,\"percent\":%s,\"value\":%s,\"unit\":%s}",
                        quote(name), percent, value, quote(unit));
            }

            public static String toJsonArrayString(EngineRoteSpeed[] data) {
                if (data == null) return "null";
                if (data.length == 0) return "[]";
                int len = data.length;
                String str = "[";
                for (int i=0; i<len; i++) {
                    str += data[i].toJsonString() + ",";
                }
                return (str.length() > 1 ? str.substring(0, str.length() -1) : str) + "]";
            }
        }

        /**
         * Values meant for the byte state field of AirCylinder, which is written out as a number.
         */
        public static final byte CYLINDER_STAT_NONE = 0;
        public static final byte CYLINDER_STAT_DISABLE = 1;
        public static final byte CYLINDER_STAT_NORMAL = 2;
        public static final byte CYLINDER_STAT_PRESSED = 3;

        public String title;
        public int[] speedLines;
        public EngineRoteSpeed engineRoteSpeed;
        public int[] yLines;
        public List<AirCylinder[]> historyLines;
        public AirCylinder[] airCylinders;
        public DTCMessage.ButtonItem[] buttons;
        public String helpContent;

        /**
         * engineRoteSpeed must be non-null, because its toJsonString is called directly. Every
         * other array or list field falls back to null or [].
         */
        public String toJsonString() {
            return String.format("{\"title\":%s,\"speedLines\":%s,\"engineRoteSpeed\":%s,\"yLines\":%s," +
                    "\"airCylinders\":%s,\"historyLines\":%s,\"buttons\":%s,\"helpContent\":%s}",
                    quote(title), intArrayToJsonString(speedLines), engineRoteSpeed.toJsonString(),
                    intArrayToJsonString(yLines), AirCylinder.toJsonArrayString(airCylinders),
                    AirCylinder.toJsonArrayString(historyLines), DTCMessage.ButtonItem.toJsonArrayString(buttons),
                    quote(helpContent));
        }

        /**
         * Writes the ints as bare numbers joined by commas. For {10, 20, 30} the result is
         * [10,20,30].
         */
        private static String intArrayToJsonString(int[] data) {
            if (data == null) return "null";
            if (data.length == 0) return "[]";
            int len = data.length;
            String str = "[";
            for (int i=0; i<len; i++) {
                str += data[i] + ",";
            }
            return (str.length() > 1 ? str.substring(0, str.length() -1) : str) + "]";
        }
    }

    public static class AdasMessage implements Serializable {
        public static class PictureInfo {
            public String url;
            public String tips;
        }

        public String contentTitle;
        public String title;
        public String contentText;
        public DTCMessage.ButtonItem[] buttons;
        public PictureInfo[] images;
    }

    public static class ZooMessage implements Serializable {
        public static class PayMechanism implements Serializable {
            public static class Mechanism implements Serializable {
                public static final String MECHANISM_WEIXIN = "WEIXIN";
                public static final String MECHANISM_CARD = "CARD";

                public String payType;
                public String qrcode;
                public String qrcodeImage;
            }

            public String goodName;
            public double price;
            public double amount;
            public Mechanism[] mechanisms;
        }

        public static class PayInformation implements Serializable {
            public String title;
            public String goodName;
            public double price;
            public double amount;
        }

        public static class CloudServiceState implements Serializable {
            public int code;
            public String codText;
            public int subCode;
            public String subCodeText;
            public String serviceName;
        }

        public static class UpDownloadState implements Serializable {
            public String fileName;
            public int stateCode;
            public String stateText;
        }

        public final static int MSG_TYPE_DOWNLOAD = 1;
        public final static int MSG_TYPE_UPLOAD = 2;
        public final static int MSG_TYPE_CLOUD_SERVICE_STATE = 3;
        public final static int MSG_TYPE_PAY_INFO_QUESTION = 4;
        public final static int MSG_TYPE_PAY_MECHANISM = 5;
        public final static int MSG_TYPE_PAY_STATE = 6;
        public final static int SUBTYPE_PAY = 1;
        public final static int SUBTYPE_QUEST = 1;

        public int msgType;
        public String tradeState;
        public PayMechanism payMechanism;
        public PayInformation payInformation;
        public CloudServiceState cloudServiceState;
        public UpDownloadState upDownloadState;

        /**
         * zooType and subType are kept out of fastjson JSON, so they only carry values inside the
         * process.
         */
        @JSONField(serialize = false, deserialize = false)
        public int zooType;
        @JSONField(serialize = false, deserialize = false)
        public int subType;
    }

    public static class CtrlPinMessage implements Serializable {
        public boolean showBtn;
    }

    public static class CtrlIDMMessage implements Serializable {
        public long idm;
        public String packName;
    }

    /**
     * A generic envelope pairing a type number with any payload. Its JSON shape depends on the
     * type T that a caller gives it.
     */
    public static class CtrlMessage<T> {
        public int msgType;
        public T data;
    }
}
