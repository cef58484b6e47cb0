package com.melvirel.cpc.bsf.ccm.persistence;

/**
 * This interface represents a read-only connection to a readible repository.
 * A reader is obtained via the PersistenceManager and represent the currently
 * logged on user.
 */
public interface IReader
{
    /**
     * Get a list of all repository packages.
     *
     * @return A list with all the package names. A null parameter is returned
     *         if an exception occurred.
     */
    public String[] getRepositoryPackages();

    /**
     * Get a list of all nested packages from a package.
     *
     * @param packageName The name of the package to get the nested packages from.
     * @return A list with all packages. Null to indicate an exception occurred.
     */
    public String[] getRepositoryPackages(String packageName);

    /**
     * Get a list of all class registries under a Class registry.
     *
     * @param packageName The package in which to search for class registries.
     * @return A list with all class registries.
     */
    public String[] getClassRegistries(String packageName);

    /**
     * Get all class from a package.
     *
     * @param packageName The package to get all classes from.
     * @return The node containing the classes.
     */
    public int getPackageContent(String packageName);

    /**
     * Get all class from a package.
     *
     * @param packageName         The package to get all classes from.
     * @param classIdentification The full class identification
     * @return The node containing the classes.
     */
    public int getPackageContent(String packageName, String classIdentification);

    /**
     * Get the content of a class. The repository persistence can define
     * references inside a class. By default, the references are not
     * solved (i.e. if you define a class referencing others, the ClassContent
     * returned will not have the references resolved). References can be
     * resolved by another method.
     *
     * @param packageName         Name of the package containing the class to get.
     * @param classIdentification The full class identification
     * @return The class content.
     */
    public int getClassContent(String packageName, String classIdentification);

    /**
     * Get the content of a class. The repository persistence can define
     * references inside a class. By default, the references are not
     * solved (i.e. if you define a class referencing others, the ClassContent
     * returned will not have the references resolved). References can be
     * resolved by another method.
     *
     * @param packageName         Name of the package containing the class to get.
     * @param classIdentification The full class identification
     * @param version             The version of the class to retrieve
     * @return The class content.
     */
    public int getClassContent(String packageName, String classIdentification, String version);

    /**
     * Get the content of a class registry.
     *
     * @param packageName Package containing the class registry.
     * @return The class registry.
     */
    public int getClassRegistry(String packageName);

    /**
     * Get the content of a class registry.
     *
     * @param packageName Package containing the class registry.
     * @param name        The name of the class registry to get.
     * @return The class registry.
     */
    public int getClassRegistry(String packageName, String name);

    /**
     * Get all versions of the specified class registry. It will return the
     * class registries sorted on version (latest version at index 0 of
     * the return array).
     *
     * @param name The name of the class to get the other versions from.
     * @return An array with all class registries with the given name.
     */
    public int[] getClassRegistryNodes(String name);
}
