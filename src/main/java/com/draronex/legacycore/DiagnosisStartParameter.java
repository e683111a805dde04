/*
 * Carries the settings for starting a diagnosis session and packs them into one byte block.
 * serialize encodes each text field as a zero-terminated string and places fixed flag and number
 * bytes between the strings. It sums every length first, then copies all pieces in the same order
 * into one array of exactly that size. Text is UTF-8 except the title, whose charset comes from
 * the culture.
 */
package com.draronex.legacycore;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.MiscUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class DiagnosisStartParameter implements Serializable {

    public static final int UNIT_METRIC = 0;    // 公制
    public static final int UNIT_BRITISH = 1;   // 英制

    private String displayDir;
    private String diagnosisDir;
    private String culture;
    private String title;
    private String serialNo;
    private int unit;
    private String linkDir;
    private int productMacroType;
    private String vin;
    private String vehicleInfo;
    private boolean supportCommBox;
    private String linkMenu;
    private int runMode;
    private String scanPath;
    private long systemId;
    private String userDir;

    /**
     * Constant database name written after the unit byte; the name plus its terminator takes 10
     * bytes.
     */
    private static final String MDB = "_DATA.MDB";

    public String getDisplayDir() {
        return displayDir;
    }

    public void setDisplayDir(String displayDir) {
        this.displayDir = displayDir;
    }

    public String getDiagnosisDir() {
        return diagnosisDir;
    }

    public void setDiagnosisDir(String diagnosisDir) {
        this.diagnosisDir = diagnosisDir;
    }

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public String getLinkDir() {
        return linkDir;
    }

    public void setLinkDir(String linkDir) {
        this.linkDir = linkDir;
    }

    public int getProductMacroType() {
        return productMacroType;
    }

    public void setProductMacroType(int productMacroType) {
        this.productMacroType = productMacroType;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getVehicleInfo() {
        return vehicleInfo;
    }

    public void setVehicleInfo(String vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    public boolean isSupportCommBox() {
        return supportCommBox;
    }

    public void setSupportCommBox(boolean supportCommBox) {
        this.supportCommBox = supportCommBox;
    }

    public String getLinkMenu() {
        return linkMenu;
    }

    public void setLinkMenu(String linkMenu) {
        this.linkMenu = linkMenu;
    }

    public int getRunMode() {
        return runMode;
    }

    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public String getScanPath() {
        return scanPath;
    }

    public void setScanPath(String scanPath) {
        this.scanPath = scanPath;
    }

    public long getSystemId() {
        return systemId;
    }

    public void setSystemId(long systemId) {
        this.systemId = systemId;
    }

    public String getUserDir() {
        return userDir;
    }

    public void setUserDir(String userDir) {
        this.userDir = userDir;
    }

    /**
     * create the start parameter data block.
     */
    public byte[] serialize() {
        // Every piece starts as an empty array, so an encoding failure that is only printed leaves
        // that field out of both the length pass and the copy pass.
        byte[] byDisplayDir = new byte[0], byMDB = new byte[0],
                byDiagnosisDir = new byte[0], byTitle = new byte[0],
                byLinkDir = new byte[0], byVehicleInfo = new byte[0],
                byLinkMenu = new byte[0], byScanPath = new byte[0],
                byVin = new byte[0], bySerialNo = new byte[0],
                byUserDir = new byte[0], byCulture = new byte[0],
                byData = null;

        // dataLength is summed in the first pass and must equal the number of bytes written in the
        // second; dataOffset tracks the write position.
        int dataOffset = 0, dataLength = 0;

        try {
            byDisplayDir = (displayDir + '\0').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        dataLength += byDisplayDir.length;


        // UTF-8 support is required of every Java platform, so this catch and the other UTF-8
        // catches are not reached in practice; only the title's culture-chosen charset can really
        // fail.
        try {
            byDiagnosisDir = (diagnosisDir + '\0').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        dataLength += byDiagnosisDir.length;


        try {
            byCulture = (culture + '\0').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        dataLength += byCulture.length;


        try {
            // The charset name comes from MiscUtils.cultureToCharsetName; an unsupported name
            // makes serialize return null.
            byTitle = (title + '\0').getBytes(MiscUtils.cultureToCharsetName(culture));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        dataLength += byTitle.length;

        try {
            // An empty or null serial number becomes a lone terminator byte.
            bySerialNo = ((TextUtils.isEmpty(serialNo) ? "" : serialNo) + '\0').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        dataLength += bySerialNo.length;
        // Sixteen fixed bytes are reserved across the length pass: 3 here, then 1, 1, 5, 1 and 5
        // below, matching the single-byte and four-byte writes in the copy pass.
        dataLength += 3;// two flag bytes, unit

        try {
            byMDB = ((TextUtils.isEmpty(MDB) ? "" : MDB) + '\0').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        dataLength += byMDB.length;
        dataLength++; // add a byte0


        try {
            byLinkDir = ((TextUtils.isEmpty(linkDir) ? "" : linkDir) + '\0').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        dataLength += byLinkDir.length;
        dataLength++; // product macro type


        try {
            byVin = ((TextUtils.isEmpty(vin) ? "" : vin) + '\0').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        dataLength += byVin.length;


        try {
            byVehicleInfo = ((TextUtils.isEmpty(vehicleInfo) ? "" : vehicleInfo) + '\0').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        dataLength += byVehicleInfo.length;
        dataLength += 5;    // four zero bytes, supportCommBox


        try {
            byLinkMenu = ((TextUtils.isEmpty(linkMenu) ? "" : linkMenu) + '\0').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        dataLength += byLinkMenu.length;
        dataLength++;   // runMode


        try {
            byScanPath = ((TextUtils.isEmpty(scanPath) ? "" : scanPath) + '\0').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }

        dataLength += byScanPath.length;
        dataLength += 5;    // systemId, trailing flag


        try {
            byUserDir = ((TextUtils.isEmpty(userDir) ? "" : userDir) + '\0').getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return null;
        }
        // Example: with displayDir "a", diagnosisDir "b", culture "en" and every optional string
        // empty, the total is 2+2+3, plus 1 for serialNo, 10 for the database name, 6 terminators
        // for the six later strings and 16 fixed bytes, so 40 bytes plus the title.
        dataLength += byUserDir.length;

        // copy content.
        byData = new byte[dataLength];
        System.arraycopy(byDisplayDir, 0, byData, dataOffset, byDisplayDir.length);
        dataOffset += byDisplayDir.length;
        System.arraycopy(byDiagnosisDir, 0, byData, dataOffset, byDiagnosisDir.length);
        dataOffset += byDiagnosisDir.length;
        System.arraycopy(byCulture, 0, byData, dataOffset, byCulture.length);
        dataOffset += byCulture.length;
        System.arraycopy(byTitle, 0, byData, dataOffset, byTitle.length);
        dataOffset += byTitle.length;
        System.arraycopy(bySerialNo, 0, byData, dataOffset, bySerialNo.length);
        dataOffset += bySerialNo.length;
        // Fixed bytes 1 and 4 follow the serial number, then the unit, where UNIT_METRIC writes 0
        // and UNIT_BRITISH writes 1.
        byData[dataOffset++] = 1;
        byData[dataOffset++] = 4;
        Log.e("param", "log----"+byData[dataOffset - 1]);
        // The cast keeps only the low 8 bits of unit.
        byData[dataOffset++] = (byte) unit;
        System.arraycopy(byMDB, 0, byData, dataOffset, byMDB.length);
        dataOffset += byMDB.length;
        // A single zero byte follows the database name's own terminator.
        byData[dataOffset++] = 0;

        // link dir
        System.arraycopy(byLinkDir, 0, byData, dataOffset, byLinkDir.length);
        dataOffset += byLinkDir.length;
        // Only the low 8 bits of productMacroType are kept.
        byData[dataOffset++] = (byte) productMacroType;

        // vehicle info.
        System.arraycopy(byVin, 0, byData, dataOffset, byVin.length);
        dataOffset += byVin.length;
        System.arraycopy(byVehicleInfo, 0, byData, dataOffset, byVehicleInfo.length);
        dataOffset += byVehicleInfo.length;
        // Four zero bytes after the vehicle info, then one byte for supportCommBox, either 1 or 0.
        byData[dataOffset++] = 0;
        byData[dataOffset++] = 0;
        byData[dataOffset++] = 0;
        byData[dataOffset++] = 0;

        // commbox
        byData[dataOffset++] = (byte) (supportCommBox ? 1 : 0);

        // link menu
        System.arraycopy(byLinkMenu, 0, byData, dataOffset, byLinkMenu.length);
        dataOffset += byLinkMenu.length;
        // Masking keeps the low byte; for example, runMode 300 is written as 44.
        byData[dataOffset++] = (byte) (runMode  & 0xff);    // run mode

        System.arraycopy(byScanPath, 0, byData, dataOffset, byScanPath.length);
        dataOffset += byScanPath.length;

        // System Id， 大端模式
        byData[dataOffset++] = (byte) ((systemId & 0xFF000000) >> 24);
        byData[dataOffset++] = (byte) ((systemId & 0x00FF0000) >> 16);
        byData[dataOffset++] = (byte) ((systemId & 0x0000FF00) >> 8);
        byData[dataOffset++] = (byte) ((systemId & 0x000000FF) >> 0);

        // Fixed 0x01 byte between the system id and the user directory.
        byData[dataOffset++] = 0x01;

        // user dir.
        System.arraycopy(byUserDir, 0, byData, dataOffset, byUserDir.length);
        // The user directory's terminator is the last byte, so dataOffset now equals dataLength.
        dataOffset += byUserDir.length;


        return byData;
    }
}
