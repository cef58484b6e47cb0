package com.melvirel.cpc.bsf.util;

import com.melvirel.cpc.bsf.ccm.RepositoryClass;
import com.melvirel.cpc.bsf.ccm.RepositoryException;
import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.melvirel.cpc.bsf.ccm.persistence.PersistenceManager;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

/**
 * THis class is responsible for creating the classregistry for each package, add a class into the
 * class registry , update a class in the classregistry and delete a class from the class registry.
 * 
 */

public class ClassRegistry
{
  /**
   * Logger for this class.
   */
  private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(ClassRegistry.class);

  /**
   * This is the ELEMENT_NAMESPACE
   */
  private static final String ELEMENT_NAMESPACE = "namespace";

  /**
   * This method adds a class to the class registry for the specified package . It gets connected to
   * the database and get the class registry for the specified package name. If the class registry
   * is not present for the package, then it creates a new class registry for the package.
   * 
   * @param packageName The name of the package.
   * @param tagName The class tag name.
   * @param tagNamespace The class namespace.
   * @param javaClassName The full name of the class file in the expanded path.
   * @param templateID The template ID of the business object.
   */
  public static synchronized void addClassToClassRegistry(String packageName, String tagName,
      String tagNamespace, String javaClassName, String templateID, String CCFClassName)
  {
    // The three methods are synchronized on the class so their read-modify-write of a registry
    // does not interleave within this JVM. No check is made for an existing entry with the same
    // tag and namespace, so adding the same class twice stores two class nodes.
    try
    {
      int classRegistryNode = PersistenceManager.getReader().getClassRegistry(packageName);
      // A node handle of 0 or below means no registry is stored yet for the package.
      if (classRegistryNode <= 0)
      {
        // This might be the first class to be added to the package.
        RepositoryAccess.createClassRegistry(packageName);
        // The registry is read again after creation so the new class is appended to the stored
        // document, not to a detached one.
        classRegistryNode = PersistenceManager.getReader().getClassRegistry(packageName);
      }

      Document document = Node.getDocument(classRegistryNode);

      // Build class from tag name and namespace.

      int classNode = document.createElement("class", classRegistryNode);
      document.createTextElement("tag", tagName, classNode);
      // A blank namespace is left out. The update and delete lookups then treat the class as
      // belonging to the package namespace.
      if (tagNamespace != null && tagNamespace.trim().length() > 0)
      {
        document.createTextElement(ELEMENT_NAMESPACE, tagNamespace, classNode);
      }

      if (javaClassName != null && javaClassName.trim().length() > 0)
      {
        document.createTextElement("classname", javaClassName, classNode);
      }

      // A null template ID is stored as the default. An empty string is stored as given.
      if (templateID == null)
      {
        templateID = RepositoryClass.DEFAULT_TEMPLATE_ID;
      }

      document.createTextElement("templateid", templateID, classNode);

      // The info/ccf child is added only when CCFClassName is non-null; an empty string still
      // creates it.
      if (CCFClassName != null)
      {
        int infoNode = document.createElement("info", classNode);
        document.createTextElement("ccf", CCFClassName, infoNode);
      }

      // Write to the database.
      if (!PersistenceManager.getWriter().writeClassRegistry(packageName, classRegistryNode))
      {
        // Nothing reaches the repository until the write above. A false result from that write
        // becomes a RepositoryException, which the catch below wraps again.
        throw new RepositoryException("Failed to add class registry for package '" + packageName
            + "'");
      }
    }
    catch (Exception e)
    {
      // Every failure, including the RepositoryException thrown above, is logged at FATAL and
      // rethrown unchecked with the original as its cause.
      if (Logger.isEnabled(Severity.FATAL))
      {
        Logger.log(Severity.FATAL, e.getMessage(), e);
      }
      throw new RuntimeException(e.getMessage(), e);
    }

  }

  /**
   * This method updates a class in the class registry for the specified package . It gets connected
   * to the database and get the class registry of the specified package name. It finds the class
   * based on the tag and namespace, updates the necessary details and writes to the database.
   * 
   * @param packageName The name of the package.
   * @param tagName The class tag name.
   * @param tagNamespace The class namespace.
   * @param javaClassName The full name of the class file in the expanded path.
   * @param templateID The template ID of the business object.
   */
  public static synchronized void updateClassInClassRegistry(String packageName, String tagName,
      String tagNamespace, String javaClassName, String templateID, String CCFClassName)
  {
    try
    {
      int classRegistryNode = PersistenceManager.getReader().getClassRegistry(packageName);
      if (classRegistryNode <= 0)
      {
        // The class registry does not exist for the package.
        // Cannot update the class.
        throw new RepositoryException("Failed to get the class registry for package '" + packageName
            + "'");
      }

      Document document = Node.getDocument(classRegistryNode);

      // A null tagNamespace means the package namespace. An empty string is not replaced and will
      // match only a stored empty namespace.
      String packageNamespace = Node.getDataElement(classRegistryNode, ELEMENT_NAMESPACE, null);
      if (tagNamespace == null)
      {
        tagNamespace = packageNamespace;
      }

      int classNode = 0;
      String classTagName = null;
      String classNamespace = null;

      // The path matches only class elements that are direct children of the classregistry root.
      int[] classNodes = Find.match(classRegistryNode, "<classregistry><class>");
      if (classNodes.length > 0)
      {
        // Iterate over the classes. Find the required class node.
        for (int c = 0; c < classNodes.length; c++)
        {
          classTagName = Node.getDataElement(classNodes[c], "tag", null);
          classNamespace = Node.getDataElement(classNodes[c], ELEMENT_NAMESPACE, null);
          // A class without its own namespace matches when the requested namespace equals the
          // package namespace, or both are null. A stored namespace must match exactly. The loop
          // does not stop at a match, so when several classes match, the last one is updated.
          if (tagName != null && tagName.equals(classTagName))
          {
            if (classNamespace == null)
            {
              if (tagNamespace == null || tagNamespace.equals(packageNamespace))
              {
                classNode = classNodes[c];
              }
            }
            else
            {
              if (classNamespace.equals(tagNamespace))
              {
                classNode = classNodes[c];
              }
            }
          }
        }
      }

      if (classNode == 0)
      {
        // The class is not present in the class registry.
        // Cannot update the class.
        throw new RepositoryException("Failed to find the class " + tagName + ":" + tagNamespace
            + " the class registry " + packageName + ".");
      }

      // The namespace is written only when it differs from the package namespace. Classes in the
      // package namespace therefore keep no explicit namespace element.
      if (tagNamespace != null && tagNamespace.trim().length() > 0
          && !tagNamespace.equals(packageNamespace))
      {
        Node.setDataElement(classNode, ELEMENT_NAMESPACE, tagNamespace);
      }

      // A null or blank class name leaves the stored classname unchanged.
      if (javaClassName != null && javaClassName.trim().length() > 0)
      {
        Node.setDataElement(classNode, "classname", javaClassName);
      }

      // When no template ID is given, the stored one is kept. The default is filled in only when
      // the class has none.
      if (templateID == null)
      {
        String existingTemplateID = Node.getDataWithDefault(Find.firstMatch(classNode, "?<templateid>"), null);
        if (existingTemplateID == null)
        {
          templateID = RepositoryClass.DEFAULT_TEMPLATE_ID;
          Node.setDataElement(classNode, "templateid", templateID);
        }
      }

      if (CCFClassName != null)
      {
        // An existing info child is reused before a new one is created, so this step adds at most
        // one info element.
        int infoNode = Find.firstMatch(classNode, "<class><info>");
        if (infoNode <= 0)
        {
          infoNode = document.createElement("info", classNode);
        }
        Node.setDataElement(infoNode, "ccf", CCFClassName);
      }

      // Write the class registry back to the repository.
      if (!PersistenceManager.getWriter().writeClassRegistry(packageName, classRegistryNode))
      {
        throw new RepositoryException("Failed to update class registry for package '" + packageName
            + "'");
      }
    }
    catch (Exception e)
    {
      if (Logger.isEnabled(Severity.FATAL))
      {
        Logger.log(Severity.FATAL, e.getMessage(), e);
      }
      throw new RuntimeException(e.getMessage(), e);
    }

  }

  /**
   * This method deletes a class from the class registry for the specified package . It gets
   * connected to the database and get the class registry for the specified package name.
   * 
   * @param packageName The name of the package.
   * @param tagName The class tag name.
   * @param tagNamespace The class namespace.
   */
  public static synchronized void deleteClassFromClassRegistry(String packageName, String tagName,
      String tagNamespace)
  {
    try
    {
      int classRegistryNode = PersistenceManager.getReader().getClassRegistry(packageName);
      if (classRegistryNode <= 0)
      {
        // The class registry does not exist for the package.
        throw new RepositoryException("Failed to get the class registry for package '" + packageName
            + "'");
      }

      // Unlike in update, a null tagNamespace is not replaced by the package namespace here.
      String packageNamespace = Node.getDataElement(classRegistryNode, ELEMENT_NAMESPACE, null);

      int classNode = 0;
      String classTagName = null;
      String classNamespace = null;

      int[] classNodes = Find.match(classRegistryNode, "<classregistry><class>");
      if (classNodes.length > 0)
      {
        // Iterate over the classes. Find the required class node.
        for (int c = 0; c < classNodes.length; c++)
        {
          classTagName = Node.getDataElement(classNodes[c], "tag", null);
          classNamespace = Node.getDataElement(classNodes[c], ELEMENT_NAMESPACE, null);
          if (tagName != null && tagName.equals(classTagName))
          {
            if (classNamespace == null)
            {
              // A null tagNamespace therefore never matches a class without its own namespace, so
              // that class is left in place.
              if (tagNamespace != null && tagNamespace.equals(packageNamespace))
              {
                classNode = classNodes[c];
              }
            }
            else
            {
              if (classNamespace.equals(tagNamespace))
              {
                classNode = classNodes[c];
              }
            }
          }
        }
      }

      // A missing class is not an error: nothing is deleted and nothing is written back.
      if (classNode > 0)
      {
        // Delete the class.
        Node.delete(classNode);

        // Write back the class registry to the repository
        if (!PersistenceManager.getWriter().writeClassRegistry(packageName, classRegistryNode))
        {
          throw new RepositoryException("Failed to delete the class " + tagName
              + " from the class registry for '" + packageName + "'");
        }
      }
    }
    catch (Exception e)
    {
      if (Logger.isEnabled(Severity.FATAL))
      {
        Logger.log(Severity.FATAL, e.getMessage(), e);
      }
      throw new RuntimeException(e.getMessage(), e);
    }

  }
}
