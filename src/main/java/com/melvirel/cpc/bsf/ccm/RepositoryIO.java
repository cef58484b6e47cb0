package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.ccm.persistence.PersistenceManager;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.util.spy.Spy;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Methods performing repository I/O
 */
public class RepositoryIO
{
    /**
     * Extension for package files
     */
    protected static String PACKAGE_EXT = ".bpx";

    /**
     * Extension for business class files
     */
    protected static String CLASS_EXT = ".btx";

    /**
     * Property for the repository root directory
     */
    private static final String PROPERTY_REPOSITORY_ROOT = "bsf.repository.root";

    /**
     * Uses the bsf.repository.root property if set. Otherwise it uses <installDir>/bsf/repository.
     */
    private static String getRepositoryRoot()
    {
        String dir = EIBProperties.getProperty(PROPERTY_REPOSITORY_ROOT);
        if (dir == null) {
            dir = EIBProperties.getInstallDir() + File.separatorChar + "bsf" + File.separatorChar
                  + "repository";
        }
        return dir;
    }

	public static void test2() throws RepositoryException
	{
		throw new RepositoryException("HI");
	}
    /**
     * Returns the repository directory where package information is stored
     *
     * @param packageName name of the package, if a package YYY should be accessed
     * @param create if true and the directory for packageName doesn't exist it is created
     * @return the package directory path
     */
    public static String getPackageDir(String packageName, boolean create)
    {
        // Example: root /opt/x with package p gives /opt/x/packages/p. A null package name gives
        // just the packages directory.
        String dir = getRepositoryRoot() + File.separatorChar + "packages";
        if (packageName != null) {
            dir += File.separatorChar + packageName;
        }
        if (create) {
            File file = new File(dir);
            if (!file.isDirectory()) {
                // The result of mkdirs is not checked, so the path is returned even if creation
                // failed.
                file.mkdirs();
            }
        }
        return dir;
    }

    /**
     * Returns a list with the names of all packages in the file repository
     *
     * @return a list with all loaded packages
     * @throws IOException
     */
    public static String[] listPackages() throws java.io.IOException
    {
        File packagesDir = new File(getPackageDir(null, false));

        // get all the packages dir from the <bsf-repository> directory
        if (packagesDir != null && packagesDir.isDirectory()) {
            File[] packages = packagesDir.listFiles();

            Vector packageList = new Vector();
            for (int i = 0; i < packages.length; i++) {
                File thisPackage = packages[i];
                // Only subdirectories count as packages; plain files in the packages directory are
                // skipped.
                if (thisPackage.isDirectory()) {
                    packageList.addElement(thisPackage.getName());
                }
            }

            String[] packageNames = new String[packageList.size()];
            packageList.copyInto(packageNames);
            return packageNames;
        }
        // A missing packages directory yields an empty array, not an exception.
        return new String [0];
    }
    
    /**
	 * This operation deletes the entire package of Business Objects including
	 * the package specification file. It relies on deleting all the classes of
	 * the package and then deleting the entire package.
	 * @param sPackage
	 * @return boolean
	 */
	public static boolean deletePackage(String sPackage) throws BsfRuntimeException {
		boolean bSuccess = true;
		
		int ibpx = PersistenceManager.getReader().getPackageContent(sPackage);
		// A handle of 0 or less means the package content could not be read. That case throws
		// instead of returning false.
		if(ibpx > 0){
			// Need the classes in the package to delete them
			int[] iClasses 		= Find.match(ibpx,"?<classes><class>");
			String[] stClasses  = new String[iClasses.length];
			for (int j = 0; j < iClasses.length; j++){
				// All the class references of the package
				stClasses[j] = Node.getAttribute(iClasses[j],"ref");
			}
			
			// Delete the individual classes
			for (int k = 0; k < stClasses.length; k++){
				// Stops at the first class that fails to delete. Classes already deleted stay
				// deleted, the rest are untouched and the package file is kept.
				if(!PersistenceManager.getWriter().deleteClass(sPackage, stClasses[k])){
					// If one of the class deletes fail break the loop and inform
					bSuccess = false;
					break;
				}
			}
			// Delete the document
			Node.delete(ibpx);
			if(!bSuccess){
				BsfRuntimeException exception;
            	exception = new BsfRuntimeException("Could not delete all the classes under the package " 
            			+ sPackage);
            	exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_DELETE_ALL_CLASSES_UNDER_PACKAGE, sPackage);
            	throw exception;

			}else{
				// All the files are deleted. Now go and delete the package file
				bSuccess = PersistenceManager.getWriter().deletePackage(sPackage);
			}
		}else{
			BsfRuntimeException exception;
        	exception = new BsfRuntimeException("Could not retrieve the package information to update "
        			+ sPackage);
        	exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_GET_PACKAGE_INFORMATION_TO_UPDATE, sPackage);
        	throw exception;
		}
		
		// false can only come from the final package delete. Every other failure throws.
		return bSuccess;
	}	


	/**
	 * This operation deletes the classes from the package and the packages entry of the
	 * class.
	 * @param sPackage
	 * @param sClass
	 * @return boolean
	 */
	public static boolean deleteClass(String sPackage, String sClass) throws BsfRuntimeException {
		
		// The class file goes first. If the package rewrite then fails, the class is gone but its
		// reference remains.
		if (PersistenceManager.getWriter().deleteClass(sPackage, sClass)) 
		{
			// The class has been deleted; remove its reference from the package file.
			// Read the package info
			int ibpx = PersistenceManager.getReader().getPackageContent(sPackage); 
			if(ibpx > 0){
				int[] iClasses = Find.match(ibpx,"?<classes><class>");

				for (int j = 0; j < iClasses.length; j++) {
					String ref = Node.getAttribute(iClasses[j], "ref");

					// Every reference equal to sClass is removed, not just the first one.
					if (ref.equals(sClass)) {
						if (Spy.active) Spy.send("BSF", "From " + sPackage
								+ " deleting class ref : " + Node.writeToString(iClasses[j], true));
						Node.delete(iClasses[j]);
					}
				}
	            
				if(!PersistenceManager.getWriter().writePackage(sPackage, ibpx)) {
					throw new BsfRuntimeException("Could not update the package information for "
							+ sPackage);				
	            }
			}else{
				BsfRuntimeException exception;
            	exception = new BsfRuntimeException("Could not retrieve the package information to update "
            			+ sPackage);
            	exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_GET_PACKAGE_INFORMATION_TO_UPDATE, sPackage);
            	throw exception;
			}
		}else{
			throw new BsfRuntimeException("Could not delete the class " + sClass);
		}	
	
        return true;
	}
}
