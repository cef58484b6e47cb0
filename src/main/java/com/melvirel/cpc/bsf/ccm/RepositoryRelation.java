/*
 * Converts between CCM association objects and the NOM XML "attribute" elements that describe
 * relations, associations, compositions and aggregations. On reading, readAssociation picks the
 * association kind from the type value and builds two linked ends: index 0 belongs to the class
 * being read and index 1 to the referenced type. It then resolves the other participant, links
 * view class associations to the association they derive from, sets multiplicity, aggregation kind
 * and key attributes, and turns 0..1 ends into 1 when every key attribute is required. On writing,
 * writeRelationXML uses the end's aggregation kind to choose between the relation form, with local
 * and remote match keys, and the aggregation form, with derived, layout and type nodes. Every
 * method is static, and the methods share only the constant element and attribute names; XML nodes
 * are passed as int handles.
 */
package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmForeignKeyAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndex;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndexAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAssociation;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmForeignKeyAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmViewClassAssociation;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

/**
 * Converts association XML (NOM) to CCM associations and back.
 */

public class RepositoryRelation extends RepositoryRoot
{
    /**
     * XML-node-name for defining an association
     */
    public final static String NODE_ASSOCIATION = "attribute";

    /**
     * XML-property name for associations: <derived>
     */
    private final static String PROP_DERIVED_FROM = "derived";

    /**
     * XML-property name for associations: <type>
     */
    private final static String ATTR_ASSOCIATION_TYPE = "type";

    /**
     * <type>relation</type>
     */
    private final static String ATTR_RELATION_RELATION = "relation";

    /**
     * <type>association</type>
     */
    private final static String ATTR_ASSOCIATION_RELATION = "association";

    /**
     * <type>composition</type>
     */
    private final static String ATTR_COMPOSITION_RELATION = "composition";

    /**
     * <type>aggregation</type>
     */
    private final static String ATTR_AGGREGATION_RELATION = "aggregation";

    /**
     * XML-node-name for defining the type
     */
    private final static String NODE_TYPE = "type";

    /**
     * XML-property name for defining the type: <type>
     */
    private final static String PROP_TYPE = "type";

    /**
     * XML-property name for defining the kind of type definition: <def>
     */
    private final static String ATTR_TYPE_DEF = "def";

    /**
     * <def>class</def>
     */
    private final static String ATTR_TYPE_DEF_CLASS = "class";

    /**
     * XML-node-name for defining how association should be matched
     */
    private final static String NODE_MATCH = "match";

    /**
     * XML-node-name for defining the local attributs in an association match
     */
    private final static String NODE_LOCAL = "local";

    /**
     * XML-node-name for defining the remote attributes in an association match
     */
    private final static String NODE_REMOTE = "remote";

    /**
     * Foreignkey association
     */
    private final static String TYPE_FOREIGNKEY = "foreignkey";

    /**
     * Primary key association
     */
    private final static String TYPE_PRIMARYKEY = "primarykey";

    /**
     * XML-property name for an Attribute
     */
    private final static String PROP_ATTRIBUTE = "attribute";

    /**
     * xq query to find all attribute nodes at the match level
     */
    private final static String MATCH_ATTRIBUTES = "fChild<" + PROP_ATTRIBUTE + ">";

    /**
     * Index to use for the local end in the foreign key association
     */
    private final static int LOCAL_END = 0;

    /**
     * Index to use for the remote end in the foreign key association
     */
    private final static int REMOTE_END = 1;

    /**
     * Name of the child element below a type node that holds an inline class definition;
     * getOtherParticipant reads it when the type's def attribute is "class".
     */
    private static final String NODE_INNER_CLASS = "class";

    /**
     * attribute prop "layout"
     */
    private static final String PROP_LAYOUT = "layout";

    /**
     * layout property for nested layout
     */
    private static final String PROP_LAYOUT_NESTED = "nested";

    /**
     * layout property for flatten layout
     */
    private static final String PROP_LAYOUT_FLATTEN = "flatten";

    /**
     * Reads an association definition
     * 
     * @param associationXML
     *            The node with the "attribute" information
     * @param ccmClass
     *            The class to add the association to
     * @param repository
     *            The repository to get the linked classes from
     */
    public static void readAssociation(int associationXML, CcmClassifier ccmClass, RepositoryReader repository)
    {
        // makeAssociation rejects unknown type values before any end is built, so an unknown type
        // never reaches the participant lookup or the repository.
        CcmAssociation association = makeAssociation(associationXML);

        // thisEnd is the end owned by ccmClass at connection index 0, and otherEnd points at the
        // referenced type at index 1. Both ends are linked to the association and stored in its
        // connections before the participant is resolved.
        CcmAssociationEnd thisEnd = new  CcmAssociationEnd();
        CcmAssociationEnd otherEnd = new  CcmAssociationEnd();
        ICcmAssociationEnd  [] connections = new ICcmAssociationEnd[2];
        connections[0] = thisEnd;
        thisEnd.setAssociation(association);
        connections[1] = otherEnd;
        otherEnd.setAssociation(association);
        association.setConnections(connections);

        ICcmClassifier otherType = null;
        
        try {
	        // Resolving the other type may go through RepositoryType or RepositoryClass. Any
	        // runtime failure is rethrown with the qualified name of the class being read
	        // appended, so the message ends with "in pkg::Order" and shows which definition was at
	        // fault.
	        otherType = getOtherParticipant(associationXML, ccmClass, repository);
        }
        catch (RuntimeException e) {
        	String message = e.getMessage() + " in " + 
        	ccmClass.getPackage().getName() + "::" + ccmClass.getName();
            throw new RepositoryException(message, e);
        }
        
        thisEnd.setParticipant(ccmClass);
        // The names cross over. This class's end takes the other type's name, while the other end
        // takes the XML "name" value. For class Order with name "lines" and type OrderLine,
        // thisEnd is named "OrderLine" and otherEnd "lines".
        thisEnd.setName(otherType.getName());
        otherEnd.setParticipant(otherType);
        otherEnd.setName(getValue("name", associationXML));

        // check whether the derivedFrom (if any) exists:		
        if ((association instanceof CcmViewClassAssociation) && (ccmClass instanceof ICcmViewClass)) {
	        CcmViewClassAssociation vcAssociation = (CcmViewClassAssociation)association;
	        ICcmViewClass     viewClass  = (ICcmViewClass)ccmClass;
		    ICcmClassifier   derivedFromClass = Helper.getBaseClass(viewClass);
		    String derivedFromAssociationName = getValue(PROP_DERIVED_FROM, associationXML);
		    if (derivedFromAssociationName != null) {
		        ICcmAssociationEnd derivedFromAssociationEnd = derivedFromClass.getAssociation(derivedFromAssociationName);
		        if (derivedFromAssociationEnd == null) {
		            // Fails with a localizable message that names both the missing end and the
		            // base class that was searched.
		            RepositoryException exception = new RepositoryException("Could not find derived AssociationEnd '" + derivedFromAssociationName + "' for ViewClass '" + derivedFromClass.getName()+"'");
		            exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_FIND_DERIVED_ASSOCIATION_END, derivedFromAssociationName, derivedFromClass.getName());
		            throw exception;
		        }
		        // The link stores the whole association of the found end, not the end itself.
		        vcAssociation.setDerivedFromAssociation(derivedFromAssociationEnd.getAssociation());
		    }
        }
        // Set multiplicity, aggregation and key attributes of both ends, depending on the association type
        setAssociationEndProperties(associationXML, thisEnd, otherEnd);
        // The check runs in both directions because each call can only change its third argument,
        // from 0..1 to exactly 1, based on the key attributes found for its second argument.
        checkLowerboundMultiplicity(association, thisEnd, otherEnd);
        checkLowerboundMultiplicity(association, otherEnd, thisEnd);
        ccmClass.addAssociation(thisEnd);
    }

    /**
     * Builds a view class association between viewClass and innerClass that mirrors an existing
     * association. Names and multiplicities are copied from connections 0 and 1 of the source
     * association, in that order; derivedFromAssociationEnd itself is used only to reach that
     * association. The parent end at index 0 is returned, and the child end can be reached only
     * through the association.
     */
    public static CcmAssociationEnd deriveViewClassAssociation(CcmViewClass viewClass, CcmViewClass innerClass, ICcmAssociationEnd derivedFromAssociationEnd, int layout)
    {
        CcmViewClassAssociation association  = makeViewClassAssociation(layout);
        ICcmAssociation derivedFromAssociation = derivedFromAssociationEnd.getAssociation();
        association.setDerivedFromAssociation(derivedFromAssociation);

        CcmAssociationEnd[] associationEnds = new CcmAssociationEnd [2];
        // Note: the order of the ends: parent -> child is always: 
        // 	  associationEnds[0] - Parent (aggregation kind 2)
        // 	  associationEnds[1] - Child (aggregation kind 1)
        associationEnds [0] =  makeAssociationEnd (derivedFromAssociation.getConnection(0), ICcmAssociationEnd.AGGREGATION_AGGREGATE, viewClass, association);
        // Only the parent end aggregates here; the child end is plain, whereas readAssociation
        // marks the owning end composite or aggregate.
        associationEnds [1] =  makeAssociationEnd (derivedFromAssociation.getConnection(1), ICcmAssociationEnd.AGGREGATION_NONE, innerClass, association);
        association.setConnections(associationEnds);

        // Only the child end can be tightened here. Because a derived link is set, the attributes
        // checked are those of the source association's end that corresponds to the parent end,
        // not those of the new end.
        checkLowerboundMultiplicity(association, associationEnds[0], associationEnds[1]);

        return associationEnds[0];
    }

    /**
     * The name and multiplicity come from the source end, and the aggregation kind, participant
     * and association come from the caller. No key, index or foreign key attributes are set on the
     * new end.
     */
    private static CcmAssociationEnd makeAssociationEnd (ICcmAssociationEnd source, int aggregationKind, ICcmClassifier participant, CcmViewClassAssociation association)
    {
        CcmAssociationEnd target     = new CcmAssociationEnd();
        target.setName(source.getName());
        target.setAggregation(aggregationKind);
        target.setAssociation(association);
        target.setParticipant(participant);
        
        // copy multiplicity
        target.setMultiplicity(source.getMultiplicity());
        // FIXME set attributes
        return target;
    }

    private static CcmAssociation makeAssociation(int associationXML)
    {
        CcmAssociation association;
        
    	// Both "relation" and "association" yield a plain CcmAssociation, and both "composition"
    	// and "aggregation" yield a view class association. A null or any other value, such as
    	// "link", throws with that value in the message.
    	String associationType = getAttrValue(ATTR_ASSOCIATION_TYPE, associationXML);
    	if (ATTR_RELATION_RELATION.equals(associationType) ||
    		ATTR_ASSOCIATION_RELATION.equals(associationType)) {
    		association = new CcmAssociation();
    	}
    	else if (ATTR_COMPOSITION_RELATION.equals(associationType) || 
    	         ATTR_AGGREGATION_RELATION.equals(associationType)) {
	        // The layout defaults to nested. Only the exact text "flatten" gives LAYOUT_FLATTEN,
	        // so a missing layout, or any other text such as "Flatten", is read as nested.
	        int layout = PROP_LAYOUT_FLATTEN.equals(getValue(PROP_LAYOUT, associationXML))
	           ? ICcmViewClassAssociation.LAYOUT_FLATTEN
	           : ICcmViewClassAssociation.LAYOUT_NESTED;
	        // The layout is read only for compositions and aggregations, because plain
	        // associations carry no layout.
	        association = makeViewClassAssociation(layout);
    	}
    	else {
	       	RepositoryException exception = new RepositoryException("Unknown association type '"+associationType+"'");
	       	exception.setLocalizableMessage(WsAppServerAlertMessages.UNKNOWN_ASSOCIATION_TYPE, associationType);
	        throw exception;
    	}
	    association.setName(getValue("name", associationXML));
	    return association;
    }

    /**
     * Used by both makeAssociation and deriveViewClassAssociation; the layout value is stored as
     * given, without a range check.
     */
    private static CcmViewClassAssociation makeViewClassAssociation(int layout)
    {
        CcmViewClassAssociation vcAssociation = new CcmViewClassAssociation();
        vcAssociation.setLayout(layout);
        return vcAssociation;
    }

    private static ICcmClassifier getOtherParticipant(int associationXML, ICcmClassifier ccmClass, RepositoryReader repository)
    {
        ICcmClassifier otherType = null;
        // The def attribute on the type node chooses how the other type is found. When it is
        // absent, the type value is a name resolved against this class's package; "class" means an
        // inline class definition below the type node; any other value throws. For example, a type
        // of "Customer" is looked up by name, while def="class" defines the class in place.
        int typeNode = getNode(NODE_TYPE, associationXML);

        String definitionType = getAttrValue(ATTR_TYPE_DEF, typeNode);
        if (definitionType == null)
        {   // no value means: look the type up by name
            String otherTypeName = getValue(PROP_TYPE, associationXML);
            otherType = RepositoryType.getTypeByName(otherTypeName, ccmClass.getPackage(), repository);
        }
        else if (ATTR_TYPE_DEF_CLASS.equals(definitionType)) {
            // The inline class node is handed to RepositoryClass together with ccmClass, which
            // makes the new class the participant of the other end.
            int classNode = getNode(NODE_INNER_CLASS, typeNode);
            otherType = RepositoryClass.handleTypeDefClass(classNode, ccmClass, repository);
        }
        else
        {
            // The message repeats the attribute name and the bad value, for example "Invalid type
            // definition (def=enum)".
            RepositoryException exception = new RepositoryException("Invalid type definition (" + ATTR_TYPE_DEF + "=" + definitionType + ")");
            exception.setLocalizableMessage(WsAppServerAlertMessages.INVALID_TYPE_DEFINITION, ATTR_TYPE_DEF, definitionType);
            throw exception;
        }

        return otherType;
    }

    private static void setAssociationEndProperties(int associationXML, CcmAssociationEnd thisEnd, CcmAssociationEnd otherEnd)
    {
        int typeNode = getNode(NODE_TYPE, associationXML);
        // The "occ" attribute on the type node gives the other end's multiplicity for every
        // association type; what this end receives depends on the type.
        ICcmMultiplicityRange otherEndMultiplicity = RepositoryType.getMultiplicity(getAttrValue("occ", typeNode));
        
        String associationType = getAttrValue(ATTR_ASSOCIATION_TYPE, associationXML);
        // In plain relations neither end aggregates. This end's multiplicity is derived from the
        // other end's: an unlimited upper bound on the other end, as in 0..N, makes this end 0..1,
        // while a bounded one such as 0..1 or 1 makes it 0..N, so one-to-many is mirrored as
        // many-to-one.
        if (ATTR_RELATION_RELATION.equals(associationType) || ATTR_ASSOCIATION_RELATION.equals(associationType))
        {
            thisEnd.setAggregation(ICcmAssociationEnd.AGGREGATION_NONE);
            otherEnd.setAggregation(ICcmAssociationEnd.AGGREGATION_NONE);
            
            int matchNode = getNode(NODE_MATCH, associationXML);
            // The match block is optional. A zero handle means there is no match child, and then
            // neither end gets key, index or foreign key attributes from the XML.
            if (matchNode != 0)
            	setKeyAttributesFromMatch(thisEnd, otherEnd, matchNode);

            otherEnd.setMultiplicity(otherEndMultiplicity);
            thisEnd.setMultiplicity(otherEndMultiplicity.isUnlimitedUpperBound() ? CcmMultiplicityRange.MULTIPLICITY_0_1
                                                                                   : CcmMultiplicityRange.MULTIPLICITY_0_N);
        }
        else if (ATTR_COMPOSITION_RELATION.equals(associationType))
        {
            // The owning end of a composition is fixed at exactly 1 and marked composite; the part
            // end keeps the declared occ multiplicity.
            thisEnd.setMultiplicity(CcmMultiplicityRange.MULTIPLICITY_1);
            thisEnd.setAggregation(ICcmAssociationEnd.AGGREGATION_COMPOSITE);
            otherEnd.setMultiplicity(otherEndMultiplicity);
            otherEnd.setAggregation(ICcmAssociationEnd.AGGREGATION_NONE);
        }
        else if (ATTR_AGGREGATION_RELATION.equals(associationType))
        {
            // The owning end of an aggregation is marked aggregate with 0..N, so a part may sit in
            // any number of aggregates, unlike a composition's exactly 1.
            thisEnd.setMultiplicity(CcmMultiplicityRange.MULTIPLICITY_0_N);
            thisEnd.setAggregation(ICcmAssociationEnd.AGGREGATION_AGGREGATE);
            otherEnd.setMultiplicity(otherEndMultiplicity);
            otherEnd.setAggregation(ICcmAssociationEnd.AGGREGATION_NONE);
        }
        else
        {
            // Unknown type values already fail in makeAssociation; this branch raises its own
            // localizable INVALID_ASSOCIATION_TYPE message.
            RepositoryException exception = new RepositoryException("Invalid association type '" + associationType + "' used");
            exception.setLocalizableMessage(WsAppServerAlertMessages.INVALID_ASSOCIATION_TYPE, associationType);
            throw exception;
        }
    }

    /**
     * Changes otherEnd from 0..1 to exactly 1 when every key attribute behind thisEnd is required;
     * any other multiplicity, such as 0..N or 1, is left alone. For a view class association with
     * a derived link, the attributes come from the matching end of the derived association rather
     * than from thisEnd. With one attribute customerId of 1..1, otherEnd goes from 0..1 to 1; if
     * any attribute is 0..1, it stays 0..1.
     */
    private static void checkLowerboundMultiplicity (ICcmAssociation association, CcmAssociationEnd thisEnd, CcmAssociationEnd otherEnd)
    {
        ICcmMultiplicityRange multiplicity = otherEnd.getMultiplicity();
        if (multiplicity.getLowerBound () == 0 && multiplicity.getUpperBound() == 1)
        {
            ICcmAttribute[] attributes;
            // get associationEnd attributes
            if (association instanceof ICcmViewClassAssociation && (((ICcmViewClassAssociation)association).getDerivedFromAssociation() != null))
                attributes = ((ICcmViewClassAssociation)association).getDerivedFromAssociationEnd(thisEnd).getAttributes();
            else
                attributes = thisEnd.getAttributes();

            // Do they exists?
            if (attributes != null)
            {
                // For PK: AssociationEnd multiplicity must be 0..1, if one or more PK-attributes are 0..1
                boolean required = true;
                // An attribute with no multiplicity counts as required. Only a lower bound of 0 or
                // less marks an attribute optional and ends the scan. A null array skips the
                // check, but an empty array leaves required true and so still changes otherEnd to
                // 1.
                for (int i = 0; i < attributes.length; i++)
                {
                    ICcmAttribute attribute = attributes[i];
                    ICcmMultiplicityRange attributeMultiplicity = attribute.getMultiplicity();
                    // check if multiplicity exists and is optional
                    if (attributeMultiplicity != null && attributeMultiplicity.getLowerBound() <= 0)
                    {
                        required = false;
                        break;
                    }
                }
                if (required)
                {
                    // The end gets the shared MULTIPLICITY_1 range object in place of its previous
                    // range.
                    otherEnd.setMultiplicity(CcmMultiplicityRange.MULTIPLICITY_1);
                }
            }
        }
    }

    /**
     * Sets the key attributes of an association end from the matching attribute nodes.
     * 
     * @param associationEnd
     * @param matchingAttributesNode
     */
    private static void setAssociationEndAttributes(CcmAssociationEnd associationEnd, int matchingAttributesNode)
    {
        // Casts the participant to ICcmClass, so a participant that is not a class fails here with
        // a ClassCastException. Each attribute child's text is a name looked up on that class, in
        // document order, and a missing name throws. The match node's type value then selects
        // foreign key or primary key handling.
        ICcmClass ccmClass = (ICcmClass) associationEnd.getParticipant();
        // This part works for primary keys and foreign keys alike!
        int[] attributeNodes = Find.match(matchingAttributesNode, MATCH_ATTRIBUTES);
        ICcmAttribute[] attributes = new ICcmAttribute[attributeNodes.length];

        for (int i = 0; i < attributeNodes.length; i++)
        {
            String attributeName = Node.getData(attributeNodes[i]);
            ICcmAttribute attribute = ccmClass.getAttribute(attributeName);
            if (attribute == null) {
                RepositoryException exception = new RepositoryException("AssociationEnd-Attribute '"+attributeName+"' not found");
                exception.setLocalizableMessage(WsAppServerAlertMessages.ASSOCIATION_END_ATTRIBUTE_NOT_FOUND, attributeName);
                throw exception;
            }
            attributes[i] = attribute;
        }
        
        // Only "foreignkey", in any letter case, selects the foreign key path. An absent value
        // reaches equalsIgnoreCase as null, which returns false, so it is treated as a primary
        // key.
        boolean hasForeignKey = TYPE_FOREIGNKEY.equalsIgnoreCase(getAttrValue(ATTR_ASSOCIATION_TYPE, matchingAttributesNode));
 
        associationEnd.setHasForeignKey(hasForeignKey);
        if (hasForeignKey)
        {
            ICcmForeignKeyAttribute []foreignKeyAttributes = new ICcmForeignKeyAttribute[attributes.length];
            for (int i = 0 ; i < attributes.length; ++i)
                foreignKeyAttributes[i] = new CcmForeignKeyAttribute (i+1, attributes[i]);
            associationEnd.setForeignKeyAttributes (foreignKeyAttributes);
        }
        else
        {
            // On the primary key path the class must have a primary index, or this throws with the
            // class name.
            ICcmIndex pkIndex = ccmClass.getPrimaryIndex();
            if (pkIndex == null) {
                RepositoryException exception = new RepositoryException("AssociationEnd requires PrimaryIndex in class "+ccmClass.getName());
                exception.setLocalizableMessage(WsAppServerAlertMessages.ASSOCIATION_END_REQUIRES_PRIMARY_INDEX_IN_CLASS, ccmClass.getName());
                throw exception;
            }
            // Verify ordered list of attributes equals the PK index...
            ICcmAttribute [] pkAttributes = pkIndex.getAttributes();
            boolean match = true;
            
            // When the counts agree, each listed attribute must be the identical object at the
            // same position in the index. Listing (b, a) against an index of (a, b) throws.
            if (pkAttributes.length == attributes.length)
            {
                for (int i = 0 ; i < pkAttributes.length; ++i)
                    if (pkAttributes[i] != attributes[i])
                        match =false;
            }
            if (!match) {
                RepositoryException exception = new RepositoryException("AssociationEnd columns do not match PrimaryKey in class "+ccmClass.getName());
                exception.setLocalizableMessage(WsAppServerAlertMessages.ASSOCIATION_END_COLUMNS_DO_NOT_MATCH_PRIMARY_KEY_IN_CLASS, ccmClass.getName());
                throw exception;
            }

            // Once the check passes, the primary index itself, not a copy of the listed
            // attributes, becomes the end's unique key.
            associationEnd.setUniqueKey(pkIndex);
         }
	}

    /**
     * Sets the primary key and foreign key attributes of both ends from the local and remote match nodes.
     * 
     * @param thisEnd
     * @param otherEnd
     * @param matchNode
     */
    private static void setKeyAttributesFromMatch(CcmAssociationEnd thisEnd, CcmAssociationEnd otherEnd, int matchNode)
    {
    	// Local names are resolved on this end's class and remote names on the other end's class.
    	// Both lists are resolved before the roles are assigned, so an unknown name on either side
    	// fails before anything is set.
    	int   localMatchNode  = getNode(NODE_LOCAL, matchNode); 
        ICcmClass localClass  = (ICcmClass) thisEnd.getParticipant();
        ICcmAttribute[] localAttributes  = getAssociationAttributes(localClass, localMatchNode);

     	int   remoteMatchNode = getNode(NODE_REMOTE, matchNode); 
        ICcmClass remoteClass  = (ICcmClass)otherEnd.getParticipant();
        ICcmAttribute[] remoteAttributes = getAssociationAttributes(remoteClass, remoteMatchNode);

        ICcmAttribute[] fkAttributes, pkAttributes;
        ICcmClass fkClass, pkClass;
        CcmAssociationEnd fkEnd, pkEnd;
        
        // Only the local node's type value decides the roles. "foreignkey", in any case, makes
        // this end the foreign key side and the other end the primary key side; any other value,
        // or none, swaps them. The remote node's type value is not read here.
        boolean localIsFK = TYPE_FOREIGNKEY.equalsIgnoreCase(getAttrValue(ATTR_ASSOCIATION_TYPE, localMatchNode));
        
        if (localIsFK) {
        	fkClass = localClass;
        	fkAttributes = localAttributes;
        	fkEnd   = thisEnd;
        	pkClass = remoteClass;
        	pkAttributes = remoteAttributes;
        	pkEnd   = otherEnd;
        }
        else {
           	fkClass = remoteClass;
        	fkAttributes = remoteAttributes;
        	fkEnd   = otherEnd;
           	pkClass = localClass;
        	pkAttributes = localAttributes;
        	pkEnd   = thisEnd;
        }
     
        // The primary key end receives its class's primary index as unique key, with no null check
        // here, and the listed attributes as its index attributes, exactly as given.
        ICcmIndex pkIndex = pkClass.getPrimaryIndex();
        pkEnd.setUniqueKey(pkIndex);
        pkEnd.setIndexAttributes(pkAttributes);
        // Foreign key positions are 1-based and follow the listed order. Local custId, custRegion
        // against remote id, region gives custId position 1 and custRegion position 2, the same
        // order as pkAttributes.
        ICcmForeignKeyAttribute []foreignKeyAttributes = new ICcmForeignKeyAttribute[fkAttributes.length];
        for (int i = 0 ; i < fkAttributes.length; ++i)
            foreignKeyAttributes[i] = new CcmForeignKeyAttribute (i+1, fkAttributes[i]);
        fkEnd.setForeignKeyAttributes (foreignKeyAttributes);
        // The flag is set only on the foreign key end; the primary key end keeps whatever flag it
        // had, which for a new CcmAssociationEnd is whatever its constructor set.
        fkEnd.setHasForeignKey(true);
	}

    /**
     * Resolves the attribute nodes below the match node to attributes of the given class.
     * 
     * @param ccmClass
     * @param matchingAttributesNode
     */
    private static ICcmAttribute[] getAssociationAttributes(ICcmClassifier ccmClass, int matchingAttributesNode)
    {
        // Resolves names the same way as setAssociationEndAttributes, without any key handling. A
        // match node with no attribute children yields an empty array, and an unknown name throws
        // with that name.
        int[] attributeNodes = Find.match(matchingAttributesNode, MATCH_ATTRIBUTES);
        ICcmAttribute[] attributes = new ICcmAttribute[attributeNodes.length];

        for (int i = 0; i < attributeNodes.length; i++)
        {
            String attributeName = Node.getData(attributeNodes[i]);
            ICcmAttribute attribute = ccmClass.getAttribute(attributeName);
            if (attribute == null) {
                RepositoryException exception = new RepositoryException("AssociationEnd-Attribute '"+attributeName+"' not found");
                exception.setLocalizableMessage(WsAppServerAlertMessages.ASSOCIATION_END_ATTRIBUTE_NOT_FOUND, attributeName);
                throw exception;
            }
            attributes[i] = attribute;
        }

        return attributes;
    }

    /**
     * Writes a CcmAssociationEnd to XML .
     * 
     * @param thisEnd
     *            The association end to write
     * @param doc
     *            The document to add the association to.
     * @return The node with the association.
     */
    public static int writeRelationXML(ICcmAssociationEnd thisEnd, Document doc)
    {
        // The end's aggregation kind selects the writer. None writes the relation form with match
        // keys; aggregate and composite write the aggregation form with "aggregation" or
        // "composition" as the type value. Any other kind leaves the new element empty but still
        // returns it.
        int associationNode = doc.createElement(NODE_ASSOCIATION);
        switch (thisEnd.getAggregation())
        {
        case ICcmAssociationEnd.AGGREGATION_NONE:
            writeAssociatonXML(associationNode, thisEnd, doc);
            break;
        case ICcmAssociationEnd.AGGREGATION_AGGREGATE:
            writeAggregationXML(associationNode, thisEnd, ATTR_AGGREGATION_RELATION, doc);
            break;
        case ICcmAssociationEnd.AGGREGATION_COMPOSITE:
            writeAggregationXML(associationNode, thisEnd, ATTR_COMPOSITION_RELATION, doc);
            break;
        default: break;
        }
        return associationNode;
    }

    private static void writeAssociatonXML(int associationNode, ICcmAssociationEnd associationEnd, Document doc) 
    {
        ICcmAssociationEnd thisEnd = associationEnd;
        // This is the counterpart of the reading path. It writes type "relation", which the reader
        // treats the same as "association"; the other end's name; and the other participant's type
        // with the other end's multiplicity, named relative to this end's package. This end's
        // multiplicity is not written, because setAssociationEndProperties derives it from the
        // other end when reading.
        ICcmAssociationEnd otherEnd = thisEnd.getOtherAssociationEnd(); 
        
        putAttrValue(ATTR_ASSOCIATION_TYPE, ATTR_RELATION_RELATION, associationNode);
        putValue("name", otherEnd.getName(), associationNode, doc);
        RepositoryType.writeTypeToXML(otherEnd.getParticipant(), otherEnd.getMultiplicity(), associationNode, Helper.getPackageOfClassifier (thisEnd.getParticipant()));
        int matchNode = putNode(RepositoryRelation.NODE_MATCH, associationNode, doc);
        int localNode = putNode(RepositoryRelation.NODE_LOCAL, matchNode, doc);
        // Local keys are written from thisEnd and remote keys from otherEnd, which matches
        // setKeyAttributesFromMatch resolving local names on this end's class and remote names on
        // the other end's class.
        writeAssociationEndColumns (thisEnd, localNode, doc);
        int remoteNode = putNode(RepositoryRelation.NODE_REMOTE, matchNode, doc);
        writeAssociationEndColumns (otherEnd, remoteNode, doc);
    }

    /** 
     * Writes a compsition or aggregation.
     */
    private static void writeAggregationXML(int associationNode, ICcmAssociationEnd associationEnd, String relationType, Document doc)
    {
        ICcmAssociationEnd thisEnd = associationEnd;
        // Writes the aggregation form for an end owned by a view class. For view class
        // associations, the name of the derived end that corresponds to otherEnd is written under
        // "derived" when a derived link exists, and the layout is always written, as "flatten" or
        // "nested".
        ICcmAssociationEnd otherEnd = thisEnd.getOtherAssociationEnd(); 
        
        putAttrValue(ATTR_ASSOCIATION_TYPE, relationType, associationNode);
        putValue("name", otherEnd.getName(), associationNode, doc);

        ICcmAssociation association = thisEnd.getAssociation();
        if (association instanceof ICcmViewClassAssociation) {
        	ICcmViewClassAssociation vcAssociation = (ICcmViewClassAssociation)association;
		    ICcmAssociation derivedFromAssociation = vcAssociation.getDerivedFromAssociation();		    
		    if (derivedFromAssociation != null)
		        putValue(PROP_DERIVED_FROM, vcAssociation.getDerivedFromAssociationEnd(otherEnd).getName(), associationNode, doc);
		    putValue(PROP_LAYOUT, vcAssociation.getLayout() == ICcmViewClassAssociation.LAYOUT_FLATTEN 
		            ? PROP_LAYOUT_FLATTEN 
		            : PROP_LAYOUT_NESTED, associationNode, doc);
        }

        ICcmClassifier thisType = thisEnd.getParticipant();
        ICcmClassifier otherType = otherEnd.getParticipant();
        
        // Only view classes can own an aggregation here. A different class of the same view is
        // written inline under def="class"; the same class, or a class from another view or a
        // non-view class, is written by its packaged name. In every case the other end's
        // multiplicity ends up on the type node, where the reader's occ lookup finds it.
        if (thisType instanceof ICcmViewClass) {
        	int typeNode;
        	((ICcmViewClass)thisType).getView();
        	if ((otherType instanceof ICcmViewClass) && (((ICcmViewClass)otherType).getView() == ((ICcmViewClass)thisType).getView())) {
        		// Write as Inner class
                typeNode = putNode(RepositoryRelation.NODE_TYPE, associationNode, doc);
        		if (thisType == otherType) {
        			// A self-reference is written as the packaged name inside the type node,
        			// without def, so the reader resolves it by name through its def-absent
        			// branch.
        			doc.createText(RepositoryType.getPackagedName(otherType), typeNode);
        		}
        		else {
		            putAttrValue(ATTR_TYPE_DEF, ATTR_TYPE_DEF_CLASS, typeNode);
		            int classNode = RepositoryClass.writeClassXML(otherType, doc);
		            Node.appendToChildren(classNode, typeNode);
        		}
        	}
        	else {
	            // A class outside this view is referenced only by its packaged name, and putValue
	            // returns the new type node that receives the multiplicity.
	            typeNode = putValue(PROP_TYPE, RepositoryType.getPackagedName(otherType), associationNode, doc);
        	}
        	RepositoryType.setMultiplicity(otherEnd.getMultiplicity(), typeNode);
        }
        else {
        	// A non-view participant throws with its class name, so a plain class with an
        	// aggregating end cannot be written.
        	RepositoryException exception = new RepositoryException("Cannot handle aggregation on non-view class "+thisEnd.getParticipant().getName());
        	exception.setLocalizableMessage(WsAppServerAlertMessages.CANNOT_HANDLE_AGGREGATION_ON_NON_VIEW_CLASS, thisEnd.getParticipant().getName());
        	throw exception;
         }
    }

    /**
     * Writes an aggregation relation
     *
     * @param associationNode
     * @param associationEnd
     * @param doc
     */
    private static void writeAggregationXML(int associationNode, ICcmAssociationEnd associationEnd, Document doc)
    {
        // This variant handles aggregation only. It takes the derived name by connection position,
        // always writes the other participant inline under def="class", and writes no multiplicity
        // on the type node.
        ICcmAssociationEnd thisEnd = associationEnd;
        ICcmAssociationEnd otherEnd = thisEnd.getOtherAssociationEnd(); 
        
        putAttrValue(ATTR_ASSOCIATION_TYPE, ATTR_AGGREGATION_RELATION, associationNode);
        putValue("name", otherEnd.getName(), associationNode, doc);
        
        if (isViewClassAssociation(thisEnd)) {
            // Called with otherEnd, so the name written is the one that
            // getDerivedFromAssocationName returns for otherEnd's position.
            String derivedFromAssocationName = getDerivedFromAssocationName(otherEnd);
            putValue(PROP_DERIVED_FROM, derivedFromAssocationName, associationNode, doc);
            putValue(PROP_LAYOUT, ((ICcmViewClassAssociation)thisEnd.getAssociation()).getLayout() == ICcmViewClassAssociation.LAYOUT_FLATTEN
                    ? PROP_LAYOUT_FLATTEN
                    : PROP_LAYOUT_NESTED, associationNode, doc);
            int  typeNode = putNode(RepositoryRelation.NODE_TYPE, associationNode, doc);
            putAttrValue(ATTR_TYPE_DEF, ATTR_TYPE_DEF_CLASS, typeNode);
            // thisEnd.getOtherAssociationEnd() gives the same end as otherEnd above, so the inline
            // class is the other participant.
            int  classNode = RepositoryClass.writeClassXML(thisEnd.getOtherAssociationEnd().getParticipant(), doc);
            Node.appendToChildren(classNode, typeNode);
        }
        else
        {
        	RepositoryException exception = new RepositoryException("Cannot handle aggregation on non-view class "+thisEnd.getParticipant().getName());
        	exception.setLocalizableMessage(WsAppServerAlertMessages.CANNOT_HANDLE_AGGREGATION_ON_NON_VIEW_CLASS, thisEnd.getParticipant().getName());
        	throw exception;
         }
    }

    /**
     * Tells whether the association of the given end is a view class association.
     *
     * @param associationEnd
     * @return
     */
    private static boolean isViewClassAssociation(ICcmAssociationEnd associationEnd)
    {
        // Returns true only for view class associations; a null association gives false, because
        // instanceof is false for null.
        return (associationEnd.getAssociation() instanceof ICcmViewClassAssociation);
    }
    
    /**
     * Returns the name of the association which is derivedFromAssociationEnd
     * 
     * @param thisEnd
     * @return
     */
    private static String getDerivedFromAssocationName (ICcmAssociationEnd  thisEnd)
    {
        // Finds thisEnd's index among its association's connections by identity, then returns the
        // name of the connection at that index, read through the same association cast to
        // ICcmViewClassAssociation. A non-view association fails the cast, and an end not listed
        // among the connections throws the localizable runtime exception below.
        ICcmAssociation  association = thisEnd.getAssociation();
        ICcmAssociationEnd  [] connections = association.getConnections();
        for (int i = 0; i < connections.length; ++i)
        {
            if (thisEnd == connections[i])
            {
                ICcmAssociationEnd  derivedFromAssociationEnd = ((ICcmViewClassAssociation)association).getConnection(i);
                return derivedFromAssociationEnd.getName();
            }
        }
        WSAppServerRunTimeException exception = new  WSAppServerRunTimeException("Could not get derivedFromAssicationName");
        exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_GET_DERIVED_FROM_ASSOCIATION_NAME);
        throw exception;
    }


    private static void writeAssociationEndColumns(ICcmAssociationEnd associationEnd, int matchNode, Document doc) 
    {
        // Foreign key ends write type "foreignkey" and list their foreign key attributes in
        // position order. Other ends write "primarykey" and list either their own attributes, for
        // non-aggregating ends, or the attributes of their unique key's index, for aggregating
        // ends. The reader checks only the local node's type value, so the remote node's type
        // value is not read back.
        if (associationEnd.hasForeignKey())
        {
            putAttrValue(RepositoryRelation.ATTR_ASSOCIATION_TYPE, RepositoryRelation.TYPE_FOREIGNKEY, matchNode);
            ICcmForeignKeyAttribute[] fkAttributes = associationEnd.getForeignKeyAttributes();
            for (int i = 0; i < fkAttributes.length; i++)
                putValue(RepositoryRelation.PROP_ATTRIBUTE, fkAttributes[i].getAttribute().getName(), matchNode, doc);
        }
        else
        {
            putAttrValue(RepositoryRelation.ATTR_ASSOCIATION_TYPE, RepositoryRelation.TYPE_PRIMARYKEY, matchNode);

            // aggregation kind 1 = none
            if (associationEnd.getAggregation() == ICcmAssociationEnd.AGGREGATION_NONE) {
	            // Non-aggregating ends list the attributes they hold directly, in array order, as
	            // attribute children of the match node.
	            ICcmAttribute[] attributes = associationEnd.getAttributes();
	            for (int i = 0; i < attributes.length; i++)
	                putValue(RepositoryRelation.PROP_ATTRIBUTE, attributes[i].getName(), matchNode, doc);
            }
            else {    
	            // Aggregating ends list the attributes of their unique key's index, in index
	            // order, so they round-trip through the primary key order check in
	            // setAssociationEndAttributes.
	            ICcmIndex index = associationEnd.getUniqueKey();
	            ICcmIndexAttribute[] attributes = index.getIndexAttributes();
	            for (int i = 0; i < attributes.length; i++)
	                putValue(RepositoryRelation.PROP_ATTRIBUTE, attributes[i].getAttribute().getName(), matchNode, doc);
            }
        }
    }

}
