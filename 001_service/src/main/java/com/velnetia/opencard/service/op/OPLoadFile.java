package com.velnetia.opencard.service.op;

import com.velnetia.util.HEX;
import com.velnetia.util.SerializedObject;
import com.velnetia.util.StringTool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A OPLoadFile defines all the applications contained in a same Java package or CSB
 */
public class OPLoadFile
    implements Serializable, Cloneable {

    /**
     * Array containing loadfile AID
     */
    protected transient byte[] bAID = null;
    /**
     * Not transient, so defaultWriteObject stores it, and writeObject also writes both values
     * explicitly. readObject must read them in the same place.
     */
    protected int version[] = new int[2];
    /**
     * Array containing the load parameters
     */
    protected transient byte[] bLoadParameters = null;
    /**
     * Table of all the applications contained into this load file
     */
    protected Hashtable applicationsVector = new Hashtable();
    /**
     * Loadfile name
     */
    protected String name = "";
    /**
     * Array containing the security domain AID
     */
    protected transient byte bSecurityDomainAID[] = null;
    /**
     * Application location for the applications contained inside the loadfile
     */
    protected String applicationsPath = ".";
    /**
     * Path used to export the applications to the loadfile
     */
    protected String exportPath = "";
    /**
     * Output directory
     */
    protected String outPutDirectory = ".";
    /**
     * Parent load file manager
     */
    protected OPLoadFileManager parentLoadFileManager = null;

    /**
     * Every constructor starts the version at -1.-1, which getVersionString prints as "-1.-1".
     */
    public OPLoadFile() {
        version[0] = -1;
        version[1] = -1;
    }

    /**
     * Creates a new OPLoadFile with no applications and a specific full qualified name
     * @param   name [IN] The loadfile name
     */
    public OPLoadFile(String name) {
        this.name = name;
        version[0] = -1;
        version[1] = -1;
    }

    /**
     * Creates a new OPLoadFile
     * @param   parentLoadFileManager [IN] LoadFile manager holding this loadfile
     * @param   name                  [IN] LoadFile name
     */
    public OPLoadFile(OPLoadFileManager parentLoadFileManager, String name) {
        this.name = name;
        this.parentLoadFileManager = parentLoadFileManager;
        version[0] = -1;
        version[1] = -1;
    }

    /**
     * Add an applet to the load file
     * @param   application [IN] Application instance to add to the load file
     */
    public void addApplication(OPApplication application) {
        // Hashtable.contains compares stored values, not keys. An application equal to one already
        // stored is skipped, while a different application with the same key replaces the stored
        // one.
        if (!applicationsVector.contains(application)) {
            // key is the full qualified name, followed by the instance AID if any
            String appFullName = application.getFullQualifiedName();
            if (application.getInstanceAID() != null) {
                // The instance AID bytes become part of the key through the platform default
                // charset. removeApplication must build the key the same way.
                appFullName = appFullName.concat(new String(application.getInstanceAID()));
            }
            applicationsVector.put(appFullName, application);
        }
    }

    /**
     * Returns {major, minor}. A value that fails to parse, including one too large for int,
     * becomes 0 for the major and 1 for the minor.
     */
    public static int[] convertVersionStringToArray(String version) {
        int ver[] = new int[2];
        int index = version.indexOf('.');
        String major;
        String minor;
        if (index >= 0) {
            major = version.substring(0, index);
            // The minor part starts at the '.' itself and depends on the digit filter to remove
            // it.
            minor = version.substring(index, version.length());
        }
        else {
            major = version;
            minor = "";
        }
        major = StringTool.getFilterString(major, "0123456789");
        minor = StringTool.getFilterString(minor, "0123456789");
        try {
            ver[0] = Integer.parseInt(major, 10);
        }
        catch (NumberFormatException e) {
            ver[0] = 0;
        }
        try {
            ver[1] = Integer.parseInt(minor, 10);
        }
        catch (NumberFormatException e) {
            ver[1] = 1;
        }
        return ver;
    }

    public String dump() {
        return dump(true);
    }

    /**
     * Absent AIDs and load parameters are left out of the text. Applications are listed in
     * Hashtable order, which is not insertion order.
     */
    public String dump(boolean dumpApplications) {
        String dumpText = "";
        // Load file name
        dumpText += "LoadFile full qualified name  : " + this.getName() + "\n";
        // Load file AID
        byte[] tmpAID = this.getAID();
        if (tmpAID != null) {
            dumpText += "LoadFile AID : " + HEX.toHex(tmpAID, 0, tmpAID.length, " ") + "\n";
        }
        // Security Domain AID
        byte[] tmpSDomainAID = this.getSecurityDomainAID();
        if (tmpSDomainAID != null) {
            dumpText += "Security Domain AID : " + HEX.toHex(tmpSDomainAID, 0, tmpSDomainAID.length, " ") + "\n";
        }
        // Load parameters
        byte[] tmpLDom = this.getLoadParameters();
        if (tmpLDom != null) {
            dumpText += "Load Parameters : " + HEX.toHex(tmpLDom, 0, tmpLDom.length, " ") + "\n";
        }
        // list applications
        if (dumpApplications) {
            Enumeration appList = this.getApplicationList();
            dumpText += "----- Application list -------------------------------------------------\n";
            if (appList != null) {
                while (appList.hasMoreElements()) {
                    OPApplication tmpApp = (OPApplication) appList.nextElement();
                    if (tmpApp != null) {
                        dumpText += tmpApp.dump();
                    }
                }
            }
            dumpText += "------------------------------------------------------------------------\n";
        }
        return dumpText;
    }

    /**
     * Writes entries named "loadfile.<name>.<field>", with bytes as hex joined by '.'. load reads
     * back exactly these names. The version is not among them.
     */
    public void fillProperties(Properties prop) {
        String loadfileID = "loadfile." + this.getName();
        prop.put(loadfileID + ".classPath", getApplicationPath());
        prop.put(loadfileID + ".exportPath", getExportPath());
        prop.put(loadfileID + ".outputPath", getOutputDirectory());
        if (this.getAID() != null) {
            prop.put(loadfileID + ".AID", HEX.toHex(this.getAID(), 0, this.getAID().length, "."));
        }
        if (this.getSecurityDomainAID() != null) {
            prop.put(loadfileID + ".SecurityDomainAID", HEX.toHex(this.getSecurityDomainAID(), 0, this.getSecurityDomainAID().length, "."));
        }
        if (this.getLoadParameters() != null) {
            prop.put(loadfileID + ".LoadParameters", HEX.toHex(this.getLoadParameters(), 0, this.getLoadParameters().length, "."));
        }
        Enumeration appList = this.getApplicationList();
        if (appList != null) {
            int counter = 0;
            while (appList.hasMoreElements()) {
                OPApplication tmpApp = (OPApplication) appList.nextElement();
                if (tmpApp != null) {
                    counter++;
                    // Only the short name is saved. load rebuilds the full name as the load file
                    // name + "." + short name, so a name that did not start that way comes back
                    // different.
                    prop.put(loadfileID + ".app" + counter, tmpApp.getShortName());
                    tmpApp.fillProperties(prop);
                }
            }
            // The count covers only the non-null applications written. The appN numbering follows
            // Hashtable order and may differ between calls.
            prop.put(loadfileID + ".nbApp", String.valueOf(counter));
        }
    }

    /**
     * Always returns "major.minor". A leading '.' gives the major "0", and a string with no '.'
     * gives the minor "0".
     */
    public static String filterVersionString(String version) {
        String strBuffer = "";
        String major;
        String minor;
        int index = version.indexOf('.');
        if (index >= 0) {
            if (index != 0) {
                strBuffer = version.substring(0, index);
            }
            else {
                strBuffer = "0";
            }
        }
        else {
            strBuffer = version;
        }
        major = StringTool.getFilterString(strBuffer, "0123456789");
        if (index >= 0) {
            // The substring keeps the '.', which the digit filter has to drop so the result has a
            // single separator.
            strBuffer = version.substring(index, version.length());
            minor = StringTool.getFilterString(strBuffer, "0123456789");
        }
        else {
            minor = "0";
        }
        return major + "." + minor;
    }

    /**
     * Returns the AID of this LoadFile
     * @return byte[]
     */
    public byte[] getAID() {
        return this.bAID;
    }

    /**
     * Method getApplication.
     * @param   name [IN] Key of the application in this load file
     * @return  OPApplication
     */
    public OPApplication getApplication(String name) {
        return (OPApplication) applicationsVector.get(name);
    }

    /**
     * Method getApplicationList.
     * @return  Enumeration
     */
    public Enumeration getApplicationList() {
        return applicationsVector.elements();
    }

    /**
     * Return the location path for the applications contained inside the load file
     * @return the location path for the applications contained inside the load file
     */
    public String getApplicationPath() {
        return applicationsPath;
    }

    /**
     * Method getApplicationsNumber.
     * @return  int
     */
    public int getApplicationsNumber() {
        return applicationsVector.size();
    }

    /**
     * Method getExportPath.
     * @return  String
     */
    public String getExportPath() {
        return exportPath;
    }

    /**
     * Load parameters for all the application in the loadfile
     * @return byte array containing the load parameters
     */
    public byte[] getLoadParameters() {
        return this.bLoadParameters;
    }

    /**
     * Returns the name of the load file.
     * @return  String
     */
    public String getName() {
        return this.name;
    }

    /**
     * Method getOutputDirectory.
     * @return the output directory
     */
    public String getOutputDirectory() {
        return outPutDirectory;
    }

    /**
     * Retrieve the LoadFileManager holding this LoadFile
     * @return Parent LoadFileManager holding this LoadFile 
     */
    public OPLoadFileManager getParentLoadFileManager() {
        return this.parentLoadFileManager;
    }

    /**
     * Returns the AID of the security domain of the load file
     * @return byte[]
     */
    public byte[] getSecurityDomainAID() {
        return this.bSecurityDomainAID;
    }

    public String getShortName() {
        // Text after the last '.', or the whole name when there is none. "a.b.C" gives "C", and a
        // trailing '.' gives "".
        int lastIndex = name.lastIndexOf('.');
        if (lastIndex < 0) {
            return name;
        }
        return name.substring(lastIndex + 1);
    }

    /**
     * Method getVersion.
     * @return  int[]
     */
    public int[] getVersion() {
        // This is the internal array itself, so changes made through it change this load file's
        // version.
        return this.version;
    }

    public String getVersionString() {
        return String.valueOf(version[0]) + "." + String.valueOf(version[1]);
    }

    public void load(Properties prop) {
        String loadfileID = "loadfile." + this.getName();
        String value;
        value = prop.getProperty(loadfileID + ".AID");
        if (value != null) {
            this.setAID(HEX.parseByteArray(value, "."));
        }
        value = prop.getProperty(loadfileID + ".SecurityDomainAID");
        if (value != null) {
            this.setSecurityDomainAID(HEX.parseByteArray(value, "."));
        }
        value = prop.getProperty(loadfileID + ".LoadParameters");
        if (value != null) {
            this.setLoadParameters(HEX.parseByteArray(value, "."));
        }
        value = prop.getProperty(loadfileID + ".classPath");
        if (value != null) {
            setApplicationPath(value);
        }
        value = prop.getProperty(loadfileID + ".exportPath");
        if (value != null) {
            setExportPath(value);
        }
        value = prop.getProperty(loadfileID + ".outputPath");
        if (value != null) {
            setOutputDirectory(value);
        }
        // The table is replaced before the count is read. A missing or non-numeric nbApp makes
        // parseInt throw NumberFormatException, which leaves no applications at all.
        this.applicationsVector = new Hashtable();
        try {
            int appNumber = Integer.parseInt(prop.getProperty(loadfileID + ".nbApp"));
            for (int i = 1; i <= appNumber; i++) {
                String appName = prop.getProperty(loadfileID + ".app" + i);
                // An index with no appN entry is skipped, and the loop still runs to nbApp.
                if (appName != null) {
                    String full = this.getName() + "." + appName;
                    OPApplication tmpApplication = new OPApplication(this, full);
                    tmpApplication.load(prop);
                    this.addApplication(tmpApplication);
                }
            }
        }
        catch (NumberFormatException e) { }
    }

    /**
     * Reads must follow writeObject's order: default fields, major, minor, AID, security domain
     * AID, load parameters. The byte arrays are transient and exist only in this explicit section.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.version[0] = in.readInt();
        this.version[1] = in.readInt();
        this.bAID = SerializedObject.readBytes(in);
        this.bSecurityDomainAID = SerializedObject.readBytes(in);
        this.bLoadParameters = SerializedObject.readBytes(in);
    }

    /**
     * Remove a given application of the load file
     * @param   application [IN] Application instance to remove
     */
    public void removeApplication(OPApplication application) {
        if (applicationsVector.contains(application)) {
            String appFullName = application.getFullQualifiedName();
            if (application.getInstanceAID() != null) {
                appFullName = appFullName.concat(new String(application.getInstanceAID()));
            }
            applicationsVector.remove(appFullName);
        }
    }

    /**
     * Assign an Application ID to the load file
     * @param   newAID [IN] Load file AID
     */
    public void setAID(byte newAID[]) {
        this.bAID = newAID;
    }

    /**
     * Assign a location path for the applications contained inside the loadfile
     * @param path : location path for the applications contained into the loadfile
     */
    public void setApplicationPath(String path) {
        this.applicationsPath = path;
    }

    /**
     * Assign a path for the location of the export files
     * @param path : path used to import/export the applications contained inside the load file
     */
    public void setExportPath(String path) {
        this.exportPath = path;
    }

    /**
     * Load parameters for all the application in the loadfile
     * @param   newLDomain [IN] Byte array containing the load parameters
     */
    public void setLoadParameters(byte newLDomain[]) {
        this.bLoadParameters = newLDomain;
    }

    /**
     * Assign a name to the load file
     * @param   newLoadFileName [IN] Name of the load file
     */
    public void setName(String newLoadFileName) {
        this.name = newLoadFileName;
    }

    /**
     * Method setOutputDirectory.
     * @param path the output directory
     */
    public void setOutputDirectory(String path) {
        this.outPutDirectory = path;
    }

    /**
     * Assign a Security Domain ID to the load file
     * @param   newSDomainAID [IN] Byte array containing the Security Domain AID
     */
    public void setSecurityDomainAID(byte newSDomainAID[]) {
        this.bSecurityDomainAID = newSDomainAID;
    }

    /**
     * Method setVersion.
     * @param major
     * @param minor
     */
    public void setVersion(int major, int minor) {
        version[0] = major;
        version[1] = minor;
    }

    public void setVersion(String strVersion) {
        int ver[];
        if (strVersion == null) {
            ver = new int[2];
            ver[0] = -1;
            ver[1] = -1;
        }
        else {
            ver = convertVersionStringToArray(strVersion);
        }
        // The values are copied into the existing array, so arrays already returned by getVersion
        // see the change.
        version[0] = ver[0];
        version[1] = ver[1];
    }

    /**
     * A new transient field must be written here and read at the same position in readObject.
     * Otherwise every later value is read out of place.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException {
        out.defaultWriteObject();
        out.writeInt(this.version[0]);
        out.writeInt(this.version[1]);
        SerializedObject.writeBytes(out, this.getAID());
        SerializedObject.writeBytes(out, this.getSecurityDomainAID());
        SerializedObject.writeBytes(out, this.getLoadParameters());
    }
}
