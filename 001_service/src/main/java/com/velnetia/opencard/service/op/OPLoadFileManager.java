package com.velnetia.opencard.service.op;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is managing a list of loadFile.<br>
 * It is also able to load/store the list of loadFile from/to the files system.
 * @see OPLoadFile
 */
public class OPLoadFileManager implements Serializable, Cloneable
{

/**
 * Constant string description File version
 */
	public static final transient String ABOUT_VERSION = "0.1 preview";
	/**
	 * The properties file name is this prefix, the manager name and the postfix below. For
	 * example, "toto" gives "gem.OCF.toto.packages".
	 */
	public static final transient String PROPERTIES_FILE_PREFIX = "gem.OCF.";
	public static final transient String PROPERTIES_FILE_POSTFIX = ".packages";
	public static final transient String SEPARATOR_FILE = "#====================================================================\n";

	/**
	 * Passed to Properties.store as the comment block written at the top of the saved file.
	 */
	public static final transient String HEADER_FILE = "#====================================================================\n" +
	"#  VelneTia OCF Load information\n" +
	"#  version " + ABOUT_VERSION + "\n" +
	"#====================================================================\n";
/**
	 * Constant string BLANK
	*/
	public static final transient String BLANK = ".";

	protected String propertiesFileName = "properties";
	protected String outPutDirectory = BLANK;
	protected String outPutTempDirectory = BLANK;
	/**
	 * Maps each load file name to its OPLoadFile. Hashtable rejects null keys and values, and its
	 * enumeration order is unspecified.
	 */
	protected Hashtable loadFileVector = new Hashtable();

	protected String converterOutputPath = BLANK;



	/**
	* OPLoadFileManager constructor.<br>
	* Use a default properties file name (default).
	*/
	public OPLoadFileManager( )
	{
		// With the default output directory ".", this manager reads and writes
		// "./gem.OCF.default.packages".
		this("default");
	}

	/**
	* OPLoadFileManager constructor.<br>
	* Creates an entry list of packages.<br>
	* Needs the name of the file that contains information about packages.<br>
	* That properties file has to be in the outPutDirectory directory and must contain the following pattern : <i><b>gem.OCF.fileName.packages</b></i>
	* @param fileName the name of the properties file.
	*/
	public OPLoadFileManager(String fileName)
	{
		setPropertiesFileName(fileName);
	}

	/**
	* OPLoadFileManager constructor.<br>
	* Creates an entry list of packages.<br>
	* Needs a properties file that contains information about packages,<br>
	* An output directory that allow tools to store the converted file,
	* And a temporary directory where is stored dump file.
	* @param aoutPutDirectory the name of the output directory
	* @param aoutPutTempDirectory the name of the temporary directory
	* @param fileName the name of the properties file.
	*/
	public OPLoadFileManager(String aoutPutDirectory,String aoutPutTempDirectory, String fileName )
	{
		setPropertiesFileName(fileName);
		// The table is still empty here, so setting the output directory only records the path.
		setOutputDirectory(aoutPutDirectory);
		setOutputTempDirectory(aoutPutTempDirectory);
	}
	/**
	* Add an entry in the packages list.
	* Warning : the loadFile package output directory field will be set to the OPLoadFileManager output directory field.
	* @param loadFile the information describing the package
	*/
	public void addLoadFile(OPLoadFile loadFile)
	{
		// Hashtable.contains compares values, not names. An entry is skipped only when an equal
		// OPLoadFile is already stored; otherwise put replaces any entry with the same name.
		if (!(loadFileVector.contains(loadFile)))
		{
			// Overrides whatever output directory the load file had before it is stored.
			loadFile.setOutputDirectory(getOutputDirectory());
			loadFileVector.put(loadFile.getName(),loadFile);
		}
	}

	/**
	* Returns the package name list and there content using a carriage return as separator.
	* @return The information data
	*/
	public String dump()
	{
		return dump(true);
	}
	/**
	* Returns the package name list and there content using a carriage return as separator
	* if true, else an empty string.
	* @param dumpExecutable dump executable files ?
	* @return the information data
	*/
	public String dump(boolean dumpExecutable)
	{
		// With dumpExecutable false, the result is the empty string.
		String data = "";
		if (dumpExecutable)
		{
			Enumeration loadFiles = getLoadFileList();
			data += "----- LoadFile list ---------------------------------------\n";
			if ( loadFiles != null )
			{
				while (loadFiles.hasMoreElements())
				{
					OPLoadFile loadFile = (OPLoadFile)loadFiles.nextElement();
					if ( loadFile != null )
					{
						data += loadFile.dump(true);
					}
				}
			}
			data += "------------------------------------------------------------------------\n";
		}
		return data;
	}
	/**
	* Fills the given properties file with the information data.
	* @param properties the properties to fill
	*/
	public void fillProperties(Properties properties)
	{
		// Key layout is main.version, then main.file1 to main.fileN, then main.nbFile. For two
		// load files that means main.file1, main.file2 and main.nbFile=2. The numbering follows
		// the Hashtable order.
		String key = "main.";
		String data;
		properties.put(key+"version",ABOUT_VERSION);
		Enumeration loadFiles = getLoadFileList();
		int nbLoadFiles=0;
		if ( loadFiles != null )
		{
			while (loadFiles.hasMoreElements())
			{
				OPLoadFile loadFile = (OPLoadFile)loadFiles.nextElement();
				if ( loadFile != null )
				{
					nbLoadFiles++;
					data = loadFile.getName();
					properties.put(key+"file"+nbLoadFiles,data);
					// Each load file adds its own keys to the same Properties object.
					loadFile.fillProperties(properties);
				}
			}
			// Written after the loop because the count is only known then; load() reads it back to
			// bound its index loop.
			properties.put(key+"nbFile",String.valueOf(nbLoadFiles));
		}
	}
	/**
	* Return the converter output path
	* @return converterOutputPath the converter path
	*/
	public String getConverterOutputPath ()
	{
		return converterOutputPath;
	}

	/**
	* Gets an entry in the packages list from the package name.
	* @param aName the name of the package
	* @return The data corresponding to the package
	*/
	public OPLoadFile getLoadFile(String aName)
	{
		// Returns null when no entry has that name.
		return ((OPLoadFile)loadFileVector.get(aName));
	}

	/**
	* Gets the packages list.
	* @return The list of the packages as an Enumeration
	*/
	public Enumeration getLoadFileList()
	{
		return loadFileVector.elements();
	}
	/**
	* Gets the size of the packages list.
	* @return the number of entries in the packages list
	*/
	public int getLoadFileListSize()
	{
		return loadFileVector.size();
	}
	/**
	* Gets the packages name list.
	* @return The name list as an Enumeration
	*/
	public Enumeration getLoadFileNameList()
	{
		Vector list = new Vector();
		Enumeration loadFileEnumeration = getLoadFileList();
		if ( loadFileEnumeration != null )
		{
			while (loadFileEnumeration.hasMoreElements())
			{
				OPLoadFile tmpLoadFile = (OPLoadFile)loadFileEnumeration.nextElement();
				if ( tmpLoadFile != null )
				{
					list.addElement(tmpLoadFile.getName());
				}
			}
		}
		// The names are copied into a new Vector, so later changes to the table do not affect this
		// enumeration.
		return list.elements();
	}
	/**
	* Provides the properties file name : the oject instance id.
	* @return the name
	*/
	public String getName ()
	{
		// This is the bare name given to the constructor, not the full file path.
		return propertiesFileName;
	}
	/**
	* Return the used output directory.
	* @return The output directory
	*/
	public String getOutputDirectory()
	{
		return outPutDirectory;
	}
		/**
	* Return the used temporary output directory.
	* @return The temporary output directory
	*/
	public String getOutputTempDirectory()
	{
		return outPutTempDirectory;
	}
	/**
	* Returns the properties file name used by the manager to load/store information.
	* @return The filename
	*/
	public String getPropertiesFileName()
	{
		// For example, directory "." and name "toto" give "./gem.OCF.toto.packages" with a "/"
		// separator.
		return outPutDirectory+File.separator+getPropertiesShortFileName();
	}
	/**
	* Returns the properties file name without the directory information.
	* @return The filename
	*/
	public String getPropertiesShortFileName()
	{
		return PROPERTIES_FILE_PREFIX+propertiesFileName+PROPERTIES_FILE_POSTFIX;
	}

	/**
	* Load OPLoadFile informations. Read all the file stored in the PropertiesFileName and set up the entry list.<br>
	* @see #getPropertiesFileName
	*/
	public void load()
	{
		String fileName = getPropertiesFileName();
		if ( fileName != null )
		{
			try
			{
				// Any exception, including a missing file, is swallowed and the current list stays
				// as it was.
				FileInputStream file = new FileInputStream(fileName);
				Properties properties = new Properties();
				try
				{
					properties.load(file);
				}
				finally
				{
					file.close();
				}
				load(properties);
			}
			catch ( Exception e ) { }
		}
	}

	/**
	* Provides local information about packages.
	* @param properties information about packages
	*/
	public void load(Properties properties)
	{
		try
		{
			String key = "main.";
			String data = properties.getProperty(key+"version");
			if ( data == null)
			{
				return;
			}
			else
			{
				// Only an exact match with ABOUT_VERSION is accepted; a missing or different
				// version leaves the current list untouched.
				if ( data.compareTo(ABOUT_VERSION) != 0 )
				{
					return;
				}
			}
			// The existing entries are discarded only after the version check has passed.
			loadFileVector = new Hashtable();
			data = properties.getProperty(key+"nbFile");
			// A missing main.nbFile makes parseInt throw NumberFormatException, which is caught
			// below, leaving the list empty.
			int nbLoadFile = Integer.parseInt(data);
			// Indices run from 1 to nbFile, matching fillProperties; a missing main.fileN key is
			// skipped.
			for ( int i=1;i<=nbLoadFile; i++)
			{
				data = properties.getProperty(key+"file"+i);
				if ( data != null )
				{
					OPLoadFile loadFile = new OPLoadFile(data);
					loadFile.load(properties);
					// addLoadFile replaces the output directory read from the properties with the
					// manager's own.
					addLoadFile(loadFile);
				}
			}
		}
		catch ( NumberFormatException e )
		{
			System.out.println("Propertie load file error : "+e.getMessage());
		}
	}



	/**
	 * Manual test: with create true it writes gem.OCF.toto.packages in the current directory; with
	 * create false it reads that file back.
	 */
	public static void main(String[] argv)
	{
		boolean create = true;
		byte[] aid = {0x12,0x34,0x56,0x78,(byte)0x9A,(byte)0xBC,(byte)0xDE,(byte)0xF0};
		// begin test....
		OPLoadFileManager distrib = new OPLoadFileManager(".",".","toto");
	  if (create)
	  {
	  	OPLoadFile	loadFile;
	  	loadFile = new OPLoadFile("com.pack1");
	  	distrib.addLoadFile(loadFile);
	  	loadFile = new OPLoadFile("com.pack2");
	  	distrib.addLoadFile(loadFile);
	  		// The table holds this same object, so changes made after addLoadFile still appear in
	  		// what store() writes.
	  		loadFile.setAID(aid);
	  		loadFile.setSecurityDomainAID(aid);

	  	String	appName;
	  	appName="com.pack3";
	  	loadFile = new OPLoadFile(appName);
	  	distrib.addLoadFile(loadFile);
	  		loadFile.setAID(aid);
	  		loadFile.addApplication(new OPApplication(loadFile,appName+".app1"));

				OPApplication application = new OPApplication(loadFile,appName+".app2");
	  		loadFile.addApplication(application);
					application.setAID(aid);
					application.setInstanceAID(aid);
					application.setIsToInstallFlag(true);
					application.setParameterInstaller(aid);
					application.setSecurityDomainFlag(false);
					application.setSelectableFlag(true);

				loadFile = new OPLoadFile("com.pack4");
	  	distrib.addLoadFile(loadFile);

	  	distrib.store();
		}
	 else
	 {
	 	distrib.load();
	 }
	 	// end test....
		System.out.println("c est fini");
	}

	/**
	 * Only default field serialization is done; static fields are not part of it.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
	stream.defaultReadObject();
	}


	/**
	* Removes an entry in the packages list.
	* @param loadFile the package to remove from the list
	*/
	public void removeLoadFile(OPLoadFile loadFile)
	{
		// Removal happens only when an equal OPLoadFile is stored. A different object with the
		// same name leaves the entry in place.
		if (loadFileVector.contains(loadFile))
		{
			loadFileVector.remove(loadFile.getName());
		}
	}

	/**
		* Sets the converter output path
	* @param converterPath the converter path
	*/
	public void setConverterOutputPath (String converterPath)
	{
		this.converterOutputPath = converterPath;
	}
	/**
		* Sets the output ouput directory for all packages.<br>
	* @param aoutPutDirectory The output directory
	*/
	public void setOutputDirectory(String aoutPutDirectory)
	{
		// Entries already in the table get the new directory here; entries added later get it in
		// addLoadFile.
		outPutDirectory = aoutPutDirectory;
		OPLoadFile tmpLoadFile;
		Enumeration loadFileEnumeration = getLoadFileList();
		while (loadFileEnumeration.hasMoreElements())
		{
			tmpLoadFile = (OPLoadFile)loadFileEnumeration.nextElement();
			tmpLoadFile.setOutputDirectory(outPutDirectory);
		}
	}
		/**
	* Sets the temporaray output ouput directory
	* @param aoutPutTempDirectory The temporary output directory
	*/
	public void setOutputTempDirectory(String aoutPutTempDirectory)
	{
		outPutTempDirectory = aoutPutTempDirectory;
	}
	/**
	* Sets the properties file name that will contain the packages list.
	* @param fileName the properties file name.
	*/
	protected void setPropertiesFileName(String fileName)
	{
		propertiesFileName = fileName;
	}
	/**
	* Store OPLoadFile informations. Write all the properties file stored in the PropertiesFileName and add the information contain in each entry.<br>
	* @see #getPropertiesFileName
	* @see #fillProperties
	*/
	public void store()
	{
		String fileName = getPropertiesFileName();
		if ( fileName != null )
		{
			try
			{
				Properties properties = new Properties();
				// Properties are filled before the file is opened, so a failure while filling
				// leaves any existing file untouched.
				fillProperties(properties);
				FileOutputStream file		 = new FileOutputStream(fileName);
				try
				{
					properties.store(file,HEADER_FILE);
				}
				finally
				{
					file.close();
				}
			}
			catch ( Exception e )
			{
				// Save errors are only printed, never thrown to the caller.
				System.out.println("Propertie save file error : "+e.getMessage());
			}
		}
	}

	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		stream.defaultWriteObject();
	}

}
