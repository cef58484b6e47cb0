package com.melvirel.cpc.bsf.ccm.persistence;

/**
 * This interface represents a read/write connection to a writable repository.
 * A writer is obtained via the PersistenceManager and represent the currently
 * logged on user.
 */
public interface IWriter
{
    /**
     * Create a new repository package in the repository.
     *
     * @param packageName The complete package name
     * @param packageDef  The package definition.
     * @return True if the package was created. False to indicate the action failed.
     */
    public boolean writePackage(String packageName, int packageDef);

    /**
     * Store class content in a repository package.
     *
     * @param packageName The package in which to store the model element definition.
     * @param className   The name of the class to store
     * @param classDef    The class definition to store.
     * @return True if the class was stored. False otherwise. Some persistences will
     *         throw exceptions instead of returning false.
     */
    public boolean writeClass(String packageName, String className, int classDef);

    /**
     * Store class content in a repository package.
     *
     * @param packageName The package in which to store the model element definition.
     * @param className   The name of the class to store
     * @param classDef    The class definition to store.
     * @param version     The version to use when writing the class. An existing version with the same number
     *                    gets overwritten. Set this parameter to null to indicate the default version should be used.
     * @return True if the class was stored. False otherwise. Some persistences will
     *         throw exceptions instead of returning false.
     */
    public boolean writeClass(String packageName, String className, int classDef, String version);

    /**
     * Delete a Package.
     *
     * @param packageName The package to delete.
     *
     * @return true if the operation was successful.
     */
    public boolean deletePackage(String packageName);

    /**
     * Delete a class from the repository.
     *
     * @param packageName The package in which to store the model element definition.
     * @param className   The name of the class to store
     * @return True if the class was deleted. False if the class could not be deleted.
     */
    public boolean deleteClass(String packageName, String className);

    /**
     * Write a class registry to the repository.
     *
     * @param name             The name of the registry
     * @param classRegistryDef The definition of the class registry.
     * @return True if the class registry was stored. False otherwise. Some
     *         persistences will throw exceptions instead of returning false.
     */
    public boolean writeClassRegistry(String name, int classRegistryDef);

    /**
     * Write a class registry to the repository.
     *
     * @param name             The name of the registry
     * @param classRegistryDef The definition of the class registry.
     * @param packageName      The name of the package. The package will get created if it did not exist yet.
     *                         If the parameter is null the class registry is expected to be in the xml definition.
     * @return True if the class registry was stored. False otherwise. Some
     *         persistences will throw exceptions instead of returning false.
     */
    public boolean writeClassRegistry(String name, int classRegistryDef, String packageName);

    /**
     * Delete a class registry from the repository.
     *
     * @param name The name of the registry to delete
     * @return True if the class registry was deleted. False if the class
     *         registry could not be deleted.
     */
    public boolean deleteClassRegistry(String name);

    /**
     * Migrate all classes and class registries of a certain package to a newer version.
     *
     * @param sourcePrefix     The prefix of the package that will be migrated.
     * @param destinationPackage The new package of the migrated packages.
     * @return The result of the migration.
     */
    public int migratePackage(String sourcePrefix, String destinationPackage);

    /**
     * Configure the newest version of an existing repository::ClassRegistry in a toplevel
     * package.
     *
     * @param registryName   the name of the classregistry that should be customized.
     * @param packageName    the name of the toplevel package to put the customized classregistry.
     *                      The name prefix of the installed library will be removed.
     * @return the node id of the newly created ops:ClassRegistry. And error will return -1, zero indicates the
     *          classregistry has been installed before.    Returns <0 on an error.
     */
    public int customizeClassRegistry(String registryName, String packageName);
}
