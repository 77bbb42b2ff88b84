package com.velnetia.opencard.service.op;

/**
 * This class is a representation of a JavaCard application.
 * 
 */
public class OPApplication implements java.io.Serializable, Cloneable {

    /**
     * Null when the application is built from a name only.
     */
    protected OPLoadFile parentLoadFile = null;

    /* Application informations */
    protected String shortName = "";
    protected String fullQualifiedName = "";

    /**
     * The byte arrays are transient and are written by hand in writeObject and readObject.
     */
    protected transient byte[] bAID = null;
    protected transient byte[] bInstanceAID = null;
    protected transient byte[] bApplicationProperties = null;

    protected boolean isSelectable = true;
    protected boolean isSecurityDomain = false;

    /** Is the type automatically defined from the AID presence or not
     */
    protected boolean automaticAidDefinedTypeFlag = true;

    /** Application type
     */
    protected AppletType type = new AppletType(AppletType.NONE);

    /* Installation parameters*/
    // Install parameter for the "install" command APDU
    protected transient byte[] bParameterInstaller = null;

    protected boolean isToInstallFlag = true;

    /**
     * Constructs the instance corresponding to the short name.
     */
    public OPApplication(String name) {
        // Only the part after the last '.' is kept as short name.
        setShortName(name);
    }

    /**
     * Another constructor, attaching the application to a loadfile.
     * 
     * @param loadFile
     * @param name
     */
    public OPApplication(OPLoadFile loadFile, String name) {
        this(name);

        // Without a load file the full name stays "", so property keys use the bare prefix "app.".
        if (loadFile != null) {
            // For example, load file "pkg" and name "App" give full name "pkg.App".
            setFullQualifiedName(loadFile.getName() + "." + getShortName());
            parentLoadFile = loadFile;
        }
    }

    /**
     * Returns a string containing a description of the application.
     */
    public String dump() {
        // The AID line ends with " - " so the instance AID follows on the same line.
        String desc = "";

        desc += "Name : " + getFullQualifiedName() + "\n";

        byte[] b = getAID();
        if (b != null) {
            desc += "AID  : " + com.velnetia.util.HEX.toHex(b, 0, b.length, " ")
                    + " - ";
        }

        b = getInstanceAID();
        if (b != null) {
            desc += "Instance AID : "
                    + com.velnetia.util.HEX.toHex(b, 0, b.length, " ") + "\n";
        }

        b = getApplicationProperties();
        if (b != null) {
            desc += "Application Properties : "
                    + com.velnetia.util.HEX.toHex(b, 0, b.length, " ") + "\n";
        }

        b = getParameterInstaller();
        if (b != null) {
            desc += "parameter : "
                    + com.velnetia.util.HEX.toHex(b, 0, b.length, " ") + "\n";
        }

        desc += "Selectable : " + isSelectable() + " - ";

        desc += "Security Domain : " + isSecurityDomain() + " - ";

        desc += "To install : " + isToInstall() + "\n";

        return desc;
    }

    /**
     * Fills the given properties with the attributes values of the application.
     * 
     * @param properties
     *            The properties object to fill.
     */
    public void fillProperties(java.util.Properties properties) {
        // These keys and their "." hex separator must match those read by load.
        String pre = "app." + getFullQualifiedName();

        if (getShortName() != null) {
            properties.put(pre + ".name", getShortName());
        }
        if (getAID() != null) {
            properties.put(pre + ".AID", com.velnetia.util.HEX.toHex(getAID(), 0,
                    getAID().length, "."));
        }
        if (getInstanceAID() != null) {
            properties.put(pre + ".instanceAID", com.velnetia.util.HEX.toHex(
                    getInstanceAID(), 0, getInstanceAID().length, "."));
        }
        if (getApplicationProperties() != null) {
            properties.put(pre + ".applicationProperties",
                    com.velnetia.util.HEX.toHex(getApplicationProperties(), 0,
                            getApplicationProperties().length, "."));
        }
        properties.put(pre + ".isSelectable", String.valueOf(isSelectable()));
        properties.put(pre + ".isSecurityDomain", String
                .valueOf(isSecurityDomain()));
        if (getParameterInstaller() != null) {
            properties.put(pre + ".ParameterInstaller", com.velnetia.util.HEX
                    .toHex(getParameterInstaller(), 0, getParameterInstaller().length, "."));
        }
        properties.put(pre + ".isToInstallFlag", String.valueOf(isToInstall()));
        properties.put(pre + ".type", String.valueOf(getType().getType()));
    }

    /**
     * @return the 'AID' of the application.
     */
    public byte[] getAID() {
        return bAID;
    }

    /**
     * @return the 'APPLICATION PROPERTIES' of the application.
     */
    public byte[] getApplicationProperties() {
        return bApplicationProperties;
    }

    /**
     * @return the full qualified name.
     */
    public String getFullQualifiedName() {
        return fullQualifiedName;
    }

    /**
     * @return the Instance AID of the application.
     */
    public byte[] getInstanceAID() {
        return bInstanceAID;
    }

    /**
     * @return the 'Parameter Installer' of the application.
     */
    public byte[] getParameterInstaller() {
        return bParameterInstaller;
    }

    /**
     * @return the 'LoadFile' containing this application (Can be null if no
     *         loadfile is provided).
     */
    public OPLoadFile getParentLoadFile() {
        return parentLoadFile;
    }

    /**
     * @return the short name of the application (Name without path).
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Get the type of the application
     * 
     * @return the application type
     */
    public AppletType getType() {
        return type;
    }

    /**
     * Is the type automatically defined from the AID presence.
     * 
     * @return true or false
     */
    public boolean isAutomaticAidDefinedType() {
        return automaticAidDefinedTypeFlag;
    }

    /**
     * Is the application an applet.
     * 
     * @return true or false
     */
    public boolean isJavaCardApplet() {
        // Type 1 is the value setAID assigns when an AID is present.
        return type.getType() == AppletType.JAVACARD_APPLET;
    }

    /**
     * Is the application a library.
     * 
     * @return true or false
     */
    public boolean isJavaCardLibrary() {
        // Type 2 is the value setAID assigns when the AID is null.
        return type.getType() == AppletType.JAVACARD_LIBRARY;
    }

    /**
     * @return true or false.
     */
    public boolean isSecurityDomain() {
        return isSecurityDomain;
    }

    /**
     * @return true or false.
     */
    public boolean isSelectable() {
        return isSelectable;
    }

    /**
     * @return true or false.
     */
    public boolean isToInstall() {
        return isToInstallFlag;
    }

    /**
     * Load the application from a properties list.
     * 
     * @param properties
     *            The properties to be loaded.
     */
    public void load(java.util.Properties properties) {
        // Build the default prefix
        String pre = "app." + getFullQualifiedName();
        String sep = ".";
        String s;

        // The prefix is fixed before reading; a new short name does not change the full name or
        // later keys. Absent keys leave the current values.
        if ((s = properties.getProperty(pre + ".name")) != null) {
            setShortName(s);
        }
        // setAID may reset the type; ".type" is read last so a stored type overrides the
        // AID-derived one.
        if ((s = properties.getProperty(pre + ".AID")) != null) {
            setAID(com.velnetia.util.HEX.parseByteArray(s, sep));
        }
        if ((s = properties.getProperty(pre + ".instanceAID")) != null) {
            setInstanceAID(com.velnetia.util.HEX.parseByteArray(s, sep));
        }
        if ((s = properties.getProperty(pre + ".applicationProperties")) != null) {
            setApplicationProperties(com.velnetia.util.HEX.parseByteArray(s,
                    sep));
        }
        if ((s = properties.getProperty(pre + ".isSelectable")) != null) {
            // Only the exact text "true" gives true; any other value present gives false.
            setSelectableFlag(s.compareTo("true") == 0);
        }
        if ((s = properties.getProperty(pre + ".isSecurityDomain")) != null) {
            setSecurityDomainFlag(s.compareTo("true") == 0);
        }
        if ((s = properties.getProperty(pre + ".isToInstallFlag")) != null) {
            setIsToInstallFlag(s.compareTo("true") == 0);
        }
        if ((s = properties.getProperty(pre + ".ParameterInstaller")) != null) {
            setParameterInstaller(com.velnetia.util.HEX.parseByteArray(s, sep));
        }
        if ((s = properties.getProperty(pre + ".type")) != null) {
            // A non-numeric value throws NumberFormatException.
            setType(Integer.parseInt(s));
        }
    }

    /**
     * Read the data of the application.
     * 
     * @param stream
     *            the source <tt>ObjectInputStream</tt>.
     */
    private void readObject(java.io.ObjectInputStream stream)
            throws java.io.IOException, ClassNotFoundException {
        // Restores the non-transient fields, including the parent load file, before the byte
        // arrays.
        stream.defaultReadObject();

        // Read order must match writeObject: AID, instance AID, parameter installer, application
        // properties.
        bAID = com.velnetia.util.SerializedObject.readBytes(stream);
        bInstanceAID = com.velnetia.util.SerializedObject.readBytes(stream);
        bParameterInstaller = com.velnetia.util.SerializedObject
                .readBytes(stream);
        bApplicationProperties = com.velnetia.util.SerializedObject
                .readBytes(stream);
    }

    /**
     * @param b
     *            the 'AID' of the application.
     */
    public void setAID(byte[] b) {
        bAID = b;

        // Without an AID the application is a library, otherwise an applet
        if (automaticAidDefinedTypeFlag == true) {
            // With automatic typing, a null AID makes the application a library (2), otherwise an
            // applet (1). Turn the flag off first to keep an explicit type.
            if (bAID == null) {
                setType(AppletType.JAVACARD_LIBRARY);
            } else {
                setType(AppletType.JAVACARD_APPLET);
            }
        }
    }

    /**
     * @param b
     *            the 'APPLICATION PROPERTIES' of the application.
     */
    public void setApplicationProperties(byte[] b) {
        bApplicationProperties = b;
    }

    /**
     * Is the type automatically defined from the AID presence or not
     * 
     * @param flag
     *            false the type field is given by an explicit method
     */
    public void setAutomaticAidDefinedType(boolean flag) {
        automaticAidDefinedTypeFlag = flag;
    }

    /**
     * Set the full qualified name.
     * 
     * <p>
     * <b><i>Note </i> </b>:
     * <ul>
     * <li>The short name is set to the last part of the name.
     * <li>The attributes of the parent loadFile are not copied to this new
     * object.
     * </ul>
     * 
     * @param name
     *            the name including the 'path'.
     */
    protected void setFullQualifiedName(String name) {
        fullQualifiedName = name;

        // For example "a.b.C" gives full name "a.b.C" and short name "C".
        setShortName(name.substring(name.lastIndexOf('.') + 1));
    }

    /**
     * @param b
     *            the Instance AID of the application.
     */
    public void setInstanceAID(byte[] b) {
        bInstanceAID = b;
    }

    /**
     * Set to true if the application must be installed.
     * 
     * @param value
     *            true or false
     */
    public void setIsToInstallFlag(boolean value) {
        isToInstallFlag = value;
    }

    /**
     * @param b
     *            the 'Parameter Installer' of the application.
     */
    public void setParameterInstaller(byte[] b) {
        bParameterInstaller = b;
    }

    /**
     * @param b
     *            true or false.
     */
    public void setSecurityDomainFlag(boolean b) {
        isSecurityDomain = b;
    }

    /**
     * @param b
     *            true or false.
     */
    public void setSelectableFlag(boolean b) {
        isSelectable = b;
    }

    /**
     * Set the short name.
     * 
     * @param name
     *            Name; only the part after the last '.' is kept
     */
    protected void setShortName(String name) {
        int i = name.lastIndexOf('.');

        // A dot at index 0 is not treated as a separator: ".x" stays ".x", while "a.b" becomes
        // "b".
        if (i > 0) {
            shortName = name.substring(i + 1);
        } else {
            shortName = name;
        }
    }

    /**
     * set the type of the application
     * 
     * @param t
     *            <li>AppletType#NONE</li> <li>AppletType#JAVACARD_APPLET</li>
     *            <li>AppletType#JAVACARD_LIBRARY</li>
     */
    public void setType(int t) {
        type.setType(t);
    }

    /**
     * Set the type of the application from its name.
     * 
     * @param type_name
     *            name of the type
     */
    public void setType(String type_name) {
        setType(AppletType.getTypeByName(type_name));
    }

    /**
     * Returns a string representation of this application
     */
    public String toString() {
        return getShortName();
    }

    /**
     * Write the data of the application.
     * 
     * @param stream
     *            the destination <tt>ObjectOutputStream</tt>.
     */
    private void writeObject(java.io.ObjectOutputStream stream)
            throws java.io.IOException {
        // Write order must match readObject.
        stream.defaultWriteObject();

        com.velnetia.util.SerializedObject.writeBytes(stream, getAID());
        com.velnetia.util.SerializedObject.writeBytes(stream, getInstanceAID());
        com.velnetia.util.SerializedObject.writeBytes(stream,
                getParameterInstaller());
        com.velnetia.util.SerializedObject.writeBytes(stream,
                getApplicationProperties());
    }

}
