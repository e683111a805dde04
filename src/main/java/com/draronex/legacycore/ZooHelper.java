/*
 * Decides from a device model name and a VCI type code whether Zoo applies. modelSupportZoo
 * upper-cases the model and picks a per-model set of type codes. Several models share the common
 * set, PS70PROEN shares ST100's set, and unknown models fall back to the common set. Each set is a
 * fixed switch over integer codes, so adding a code changes only the answer for the models using
 * that set.
 */
package com.draronex.legacycore;

public class ZooHelper {


    public static boolean modelSupportZoo(String model, int vciType) {
        // Upper-casing makes the match case-insensitive, e.g. "h6pro" selects the H6PRO set; a
        // null model throws.
        model = model.toUpperCase();
        boolean result;
        switch (model) {
            case "GT":
            case "G2T":
            case "NITRO":
            case "NITROHDT":
                result= gtAndNitroModelNeedZoo(vciType);
                break;
            case "H6PROMASTER":
                result = h6ProMasterModelNeedZoo(vciType);
                break;
            case "H6DPRO":
                result = h6DProModelNeedZoo(vciType);
                break;
            case "H6PRO":
                result = h6ProModelNeedZoo(vciType);
                break;
            case "ST100":
                result = st100ModelNeedZoo(vciType);
                break;
            case "H6ELITE":
                result = h6eliteModelNeedZoo(vciType);
                break;
            case "PS70PROEN":
                result = ps70proenModelNeedZoo(vciType);
                break;
            case "H6":
                result = h6ModelNeedZoo(vciType);
                break;
            // Any model not listed falls back to the common set.
            default:
                result = commonModelNeedZoo(vciType);
        }
        return result;
    }

    private static boolean gtAndNitroModelNeedZoo(int vciType) {
        return commonModelNeedZoo(vciType);
    }

    private static boolean h6ProMasterModelNeedZoo(int vciType) {
        return commonModelNeedZoo(vciType);
    }

    private static boolean h6eliteModelNeedZoo(int vciType) {
        return commonModelNeedZoo(vciType);
    }

    private static boolean ps70proenModelNeedZoo(int vciType) {
        return st100ModelNeedZoo(vciType);
    }

    /**
     * The widest set, 20 codes; GT, G2T, NITRO, NITROHDT, H6PROMASTER, H6ELITE and unlisted models
     * use it unchanged.
     */
    private static boolean commonModelNeedZoo(int vciType) {
        switch (vciType) {
            case 56:
            case 58:
            case 60:
            case 64:
            case 74:
            case 75:
            case 76:
            case 92:
            case 112:
            case 124:
            case 126:
            case 129:
            case 130:
            case 136:
            case 138:
            case 139:
            case 140:
            case 142:
            case 145:
            case 156:
                return true;
            default:
                return false;

        }
    }

    /**
     * Compared with the common set it adds 122 and lacks 75, 112, 126, 129, 130, 139 and 145.
     */
    private static boolean h6DProModelNeedZoo(int vciType) {
        switch (vciType) {
            case 56:
            case 58:
            case 60:
            case 64:
            case 74:
            case 76:
            case 92:
            case 122:
            case 124:
            case 136:
            case 138:
            case 140:
            case 142:
            case 156:
                return true;
        }
        return false;
    }

    /**
     * The narrowest set, six codes, also used by PS70PROEN; e.g. 74 is true for the common set but
     * false here.
     */
    private static boolean st100ModelNeedZoo(int vciType) {
        switch (vciType) {
            case 56:
            case 58:
            case 60:
            case 64:
            case 76:
            case 92:
                return true;
        }
        return false;
    }

    /**
     * ST100's six codes plus 124, 129 and 130.
     */
    private static boolean h6ProModelNeedZoo(int vciType) {
        switch (vciType) {
            case 56:
            case 58:
            case 60:
            case 64:
            case 76:
            case 92:
            case 124:
            case 129:
            case 130:
                return true;
        }
        return false;
    }

    /**
     * The common set without 112, 124, 126, 136, 138, 139, 140, 142 and 145.
     */
    private static boolean h6ModelNeedZoo(int vciType) {
        switch (vciType) {
            case 56:
            case 58:
            case 60:
            case 64:
            case 74:
            case 75:
            case 76:
            case 92:
            case 129:
            case 130:
            case 156:
                return true;
        }
        return false;
    }
}
