/*
 * Generates Java source for business object classes, mainly view classes derived from base model
 * classes, by overriding hooks of the base writer. For flattened aggregations it emits load
 * methods that run a QueryObject with nested AssociationQueryObjects and map the result onto the
 * object, plus change listeners that call those load methods when a key attribute changes.
 * collectUpdatableViewClasses gathers the view classes whose base object can be written back, and
 * the same list drives the update maps, the onInsert/onUpdate/onDelete hooks and the after-commit
 * listeners, so the map field names used in hooks and listeners match. All text goes through the
 * writer from getFileWriter in call order, with imports registered through addImportStatement.
 */
package com.melvirel.cpc.bsf.ccm.io;

import com.melvirel.cpc.bsf.ccm.Helper;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndex;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmViewClassAssociation;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/*
 * Custom generator methods for Businessobjects
 */
public class CustomBusObjectClassWriter extends BusObjectClassWriter {

    /**
     * Adds no state of its own; the class and generation details are held by the superclass
     * writer.
     */
    public CustomBusObjectClassWriter(ICcmClass aClass, CodeGenDetails details) {
        super(aClass, details);
    }

    /**
     * Replaces the inherited aggregation output and does not call super, so the non-base version
     * of a class gets nothing from this hook.
     */
    protected void writeAggregations(ICcmClass ccmClass, boolean isBaseClass, int indent) throws IOException {
        if (!isBaseClass) return;
        writeLoadAggregationMethods(ccmClass, indent, isBaseClass);
    }

    /**
     * For each end from getOnPropertyChangeAssociations, emits one protected no-argument method
     * named by getLoadAssociationMethodName. The method queries the base class of the other end's
     * view class, binds key parameters, attaches nested association queries and copies the result
     * onto this object. For example, a participant named "customer" gives a method loadCustomer().
     */
    private void writeLoadAggregationMethods(ICcmClass ccmClass, int indent, boolean isBaseClass) throws IOException {
        BsfFileWriter myWriter = getFileWriter();
        ICcmAssociationEnd[] associations = getOnPropertyChangeAssociations(ccmClass);
        for (int i = 0; i < associations.length; i++) {
            ICcmAssociationEnd thisEnd = associations[i];
            ICcmAssociationEnd otherEnd = thisEnd.getOtherAssociationEnd();
            // The cast throws ClassCastException if the other participant is not a view class.
            ICcmViewClass viewClass = (ICcmViewClass) otherEnd.getParticipant();
            ICcmClass derivedFromClass = Helper.getBaseClass(viewClass);
            // This cast holds because associationEndCanBeDerivedFrom accepts only ends whose
            // association is an ICcmViewClassAssociation.
            ICcmViewClassAssociation viewClassAssociation = (ICcmViewClassAssociation) thisEnd.getAssociation();
            ICcmAssociationEnd thisDerivedFromEnd = viewClassAssociation.getDerivedFromAssociationEnd(thisEnd);
            ICcmAssociationEnd otherDerivedFromEnd = viewClassAssociation.getDerivedFromAssociationEnd(otherEnd);
            // The key attributes of the two base ends are paired by position: locals[j] on this
            // side joins remotes[j] on the other.
            ICcmAttribute[] locals = thisDerivedFromEnd.getAttributes();
            ICcmAttribute[] remotes = otherDerivedFromEnd.getAttributes();
            myWriter.writeln(indent, "protected void " + getLoadAssociationMethodName(thisEnd) + "()");
            myWriter.writeln(indent, "{");
            String mappingName = "map";
            // Returns whether a mapping named "map" was written into the generated method; the
            // sys_mapAttributes call below passes "map" or "null" on that basis.
            boolean requiresMapping = writeQueryMapping(mappingName, viewClass, indent + 1, true);
            QueryDef qd = QueryDef.makeQueryForLoadAssociatedData(derivedFromClass, viewClass.getAttributes(), locals, remotes);
            // Declares the generated locals queryText and query, which the blocks written by
            // writeAssociationQueries reuse at level 1.
            myWriter.writeln(indent + 1, "String queryText = \"" + qd.makeString() + "\";");
            myWriter.writeln(indent + 1, "QueryObject query = new QueryObject(queryText);");
            addImportStatement("import com.melvirel.cpc.bsf.busobject.QueryObject;", true);

            // Emits one query parameter per key pair, taking the attribute at the same index from
            // locals and from its view-class counterpart.
            for (int j = 0; j < remotes.length; j++) {
                addQueryParameterForRelation(indent + 1, remotes[j], locals[j], getAttributeDerivedFrom(ccmClass,
                        locals[j]));
            }
            // Starts at level 1 so the first nested queries attach to the generated variable query
            // rather than to an earlier association query.
            writeAssociationQueries(viewClass, indent + 1, 1, isBaseClass);
            // Copies the query's result object onto this, using the mapping only if one was
            // written, with IGNORE_TRANSACTION.
            myWriter.writeln(2, "this.sys_mapAttributes(query.getObject(), this, "
                    + (requiresMapping ? "map" : "null") + ", IGNORE_TRANSACTION);");
            myWriter.writeln(indent, "}");
            myWriter.writeln();
        }
    }

    /**
     * Emits, recursively, one braced block per derived, non-required aggregation of the view
     * class. Each block reassigns queryText, declares associationQuery_N for level N, binds join
     * parameters, sets flattened result mapping and attaches to its parent, then recurses with
     * level N+1. The braces scope each associationQuery_N, so sibling blocks at one level can
     * reuse the same name. The caller must have declared queryText and query in the generated
     * code.
     */
    protected void writeAssociationQueries(ICcmViewClass ccmClass, int indent, int associationLevel,
            boolean isBaseClass) throws IOException {
        BsfFileWriter myWriter = getFileWriter();
        ICcmAssociationEnd[] associations = getDerivedNonRequiredAggregations(ccmClass);
        for (int i = 0; i < associations.length; i++) {
            ICcmAssociationEnd thisEnd = associations[i];
            ICcmAssociationEnd otherEnd = thisEnd.getOtherAssociationEnd();
            ICcmViewClassAssociation viewClassAssociation = (ICcmViewClassAssociation) thisEnd.getAssociation();
            ICcmAssociationEnd thisDerivedFromEnd = viewClassAssociation.getDerivedFromAssociationEnd(thisEnd);
            ICcmAssociationEnd otherDerivedFromEnd = viewClassAssociation.getDerivedFromAssociationEnd(otherEnd);
            ICcmAttribute[] locals = thisDerivedFromEnd.getAttributes();
            ICcmAttribute[] remotes = otherDerivedFromEnd.getAttributes();
            ICcmViewClass participant = (ICcmViewClass) otherEnd.getParticipant();
            QueryDef qd = QueryDef.makeQueryDef(participant);

            // Join condition, appended to any where clause the query already has
            String whereExt = "";
            // Builds the join from paired key attributes. With two pairs (colA,pA) and (colB,pB)
            // the text is " colA = :pA and  colB = :pB"; " and " is appended after every pair but
            // the last.
            for (int j = 0; j < remotes.length; j++) {
                String columnName = QueryDef.getColumnName(remotes[j], true, true);
                String paramName = QueryDef.getParamName(locals[j]);
                whereExt = whereExt + " " + columnName + " = :" + paramName;
                if (j < remotes.length - 1) {
                    whereExt = whereExt + " and ";
                }
            }
            // With no key attributes the participant's query keeps its own where clause unchanged.
            if (whereExt.length() > 0) {
                String where = qd.getWhere();
                // A null or blank where clause is replaced by the join; otherwise the join is
                // appended with "and" so both conditions apply.
                if (where == null || where.trim().length() == 0) {
                    where = whereExt;
                } else {
                    where = where + " and " + whereExt;
                }
                qd.setWhere(where);
            }
            // The database names of the two base participants are passed to the generated
            // AssociationQueryObject constructor as its inner and outer type.
            String innerType = thisDerivedFromEnd.getParticipant().getDBName();
            String outerType = otherDerivedFromEnd.getParticipant().getDBName();

            myWriter.writeln(indent, "{");
            myWriter.writeln(indent + 1, "queryText = \"" + qd.makeString() + "\";");

            myWriter.writeln(indent + 1, "AssociationQueryObject associationQuery_" + associationLevel
                    + " = new AssociationQueryObject(queryText, \"" + innerType + "\", \"" + outerType + "\");");
            addImportStatement("import com.melvirel.cpc.bsf.busobject.AssociationQueryObject;", isBaseClass);

            for (int j = 0; j < remotes.length; j++) {
                // Each parameter takes its name from the local key attribute and is bound to the
                // column "baseTable.attribute" of the view class's base class, with a query type
                // derived from the local attribute's type name.
                addQueryParameterForRelation(indent + 1, "associationQuery_" + associationLevel,
                        QueryDef.getParamName(locals[j]), QueryDef.getTableName(Helper.getBaseClass(ccmClass)) + "." //$NON-NLS-1$
                                + (getAttributeDerivedFrom(ccmClass, locals[j])).getName(), type2queryType(locals[j].getType().getName()), null);
            }

            // Flattened result mapping with a null mapping table for each association query.
            myWriter.writeln(indent + 1, "associationQuery_" + associationLevel
                    + ".setResultMapping(QueryObject.MAP_FLATTEN, null);");
            addImportStatement("import com.melvirel.cpc.bsf.busobject.QueryObject;", isBaseClass);

            // Level 1 attaches to the top-level query; deeper levels attach to the query of the
            // enclosing block, e.g. level 3 emits
            // associationQuery_2.addAssociationQuery(associationQuery_3).
            if (associationLevel == 1) {
                myWriter.writeln(indent + 1, "query.addAssociationQuery(associationQuery_" + associationLevel + ");");
            } else {
                int previousLevel = associationLevel - 1;
                myWriter.writeln(indent + 1, "associationQuery_" + previousLevel + ".addAssociationQuery(associationQuery_"
                        + associationLevel + ");");
            }

            // Recursion ends when a participant has no derived, non-required aggregations; each
            // level adds one to the indent.
            writeAssociationQueries(participant, indent + 1, associationLevel + 1, isBaseClass);
            myWriter.writeln(indent, "}");
        }
    }

    /**
     * Find aggregated attributes where related BusinessObject must be reloaded when the object is
     * changed.
     */
    private ICcmAssociationEnd[] getOnPropertyChangeAssociations(ICcmClass ccmClass) {
        // Keeps, in model order, each aggregation end that associationEndCanBeDerivedFrom accepts
        // and whose association is not a view class association or has LAYOUT_FLATTEN. These ends
        // get load methods and change listeners.
        Vector associationEnds = new Vector();
        ICcmAssociationEnd[] associations = ccmClass.getAssociations();
        for (int i = 0; i < associations.length; i++) {
            ICcmAssociationEnd thisEnd = associations[i];
            if (QueryDef.isAggregation(thisEnd) 
                    && associationEndCanBeDerivedFrom(thisEnd)) {
                ICcmAssociation association = thisEnd.getAssociation();
                if (!(association instanceof ICcmViewClassAssociation)
                        || (((ICcmViewClassAssociation) association).getLayout() == ICcmViewClassAssociation.LAYOUT_FLATTEN)) {
                    associationEnds.addElement(thisEnd);
                }
            }
        }
        // The array is sized to the matches, so a class with no matching ends yields an empty
        // array rather than null.
        ICcmAssociationEnd[] result = new ICcmAssociationEnd[associationEnds.size()];
        associationEnds.copyInto(result);
        return result;
    }

    /**
     * Find derived aggregations that are not required.
     */
    public static ICcmAssociationEnd[] getDerivedNonRequiredAggregations(ICcmClass ccmClass) {
        // Selects the ends that are derived, aggregations and not required, in model order;
        // writeAssociationQueries uses these to nest queries under each load method.
        Vector associationEnds = new Vector();
        ICcmAssociationEnd[] associations = ccmClass.getAssociations();
        for (int i = 0; i < associations.length; i++) {
            ICcmAssociationEnd thisEnd = associations[i];
            if (QueryDef.isDerivedAssociation(thisEnd) && QueryDef.isAggregation(thisEnd)
                    && !QueryDef.isRequired(thisEnd)) {
                associationEnds.addElement(thisEnd);
            }
        }
        ICcmAssociationEnd[] result = new ICcmAssociationEnd[associationEnds.size()];
        associationEnds.copyInto(result);
        return result;
    }

    /**
     * Accepts an end only if its association is a view class association, it has a derived-from
     * end, and every key attribute of that end maps to an attribute of this end's participant. A
     * derived-from end with no attributes passes.
     */
    private boolean associationEndCanBeDerivedFrom(ICcmAssociationEnd thisEnd) {
        ICcmClassifier ccmClass = thisEnd.getParticipant();
        ICcmAssociation association = thisEnd.getAssociation();
        if (!(association instanceof ICcmViewClassAssociation)) {
            return false;
        }
        ICcmViewClassAssociation viewClassAssociation = (ICcmViewClassAssociation) association;
        ICcmAssociationEnd thisDerivedFromEnd = viewClassAssociation.getDerivedFromAssociationEnd(thisEnd);
        if (thisDerivedFromEnd == null) {
            return false;
        }
        ICcmAttribute[] derivedFromAttributes = thisDerivedFromEnd.getAttributes();
        for (int j = 0; j < derivedFromAttributes.length; j++) {
            ICcmAttribute attribute = derivedFromAttributes[j];
            if (getAttributeDerivedFrom(ccmClass, attribute) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Write update methods.
     *
     * @param ccmClass The class being processed.
     * @param isBaseClass A flag telling if this is the base version of the class.
     * @param indent The indention level.
     * @throws IOException When an error occurs accessing the stream.
     */
    protected void writeUpdateMethods(ICcmClass ccmClass, boolean isBaseClass, int indent) throws IOException {
        // Since && binds tighter than ||, output happens only when exactly one of these holds: no
        // updatable classes and not base, or some updatable classes and base. A class with
        // updatable views gets maps and hooks in its base version only; otherwise only the
        // non-base version gets hooks, which just call super when the class inherits.
        Vector updatableClasses = new Vector();
        collectUpdatableViewClasses(ccmClass, updatableClasses);
        if (updatableClasses.isEmpty() && !isBaseClass || (!updatableClasses.isEmpty() && isBaseClass)) {
            writeUpdateMap(updatableClasses, indent);
            writeUpdateMethods(ccmClass, updatableClasses, indent);
        }
    }

    /**
     * Non-view classes and views without a derived-from class add nothing and are not searched
     * further.
     */
    private void collectUpdatableViewClasses(ICcmClass ccmClass, Vector updatableClasses) {
        if (!(ccmClass instanceof ICcmViewClass)) {
            return;
        }
        ICcmViewClass viewClass = (ICcmViewClass) ccmClass;
        ICcmClass derivedFromClass = viewClass.getDerivedFromClass();
        if (derivedFromClass != null) {
            boolean updatable = false;
            ICcmAttribute[] attributes = viewClass.getAttributes();
            for (int i = 0; i < attributes.length; i++) {
                // A view counts as updatable only if at least one attribute maps to a base
                // attribute when asked in updatable mode.
                if (getDerivedFromAttribute(attributes[i], true) != null) {
                    updatable = true;
                    break;
                }
            }
            if (updatable) {
                // Every attribute of the base class's primary index must map back into the view,
                // so the generated code can locate the base row; without a primary index this
                // check is skipped.
                ICcmIndex index = derivedFromClass.getPrimaryIndex();
                if (index != null) {
                    ICcmAttribute[] indexAttributes = index.getAttributes();
                    for (int i = 0; i < indexAttributes.length; i++) {
                        ICcmAttribute indexAttribute = indexAttributes[i];
                        if (getAttributeDerivedFrom(ccmClass, indexAttribute) == null) {
                            updatable = false;
                            break;
                        }
                    }
                }
            }
            if (updatable) {
                updatableClasses.addElement(ccmClass);
            }
            // Recurses depth-first into the other participant of each flattened view association,
            // so the list holds this view first and then its flattened views. Nothing filters
            // repeats, so a view reached twice is added twice.
            ICcmAssociationEnd[] associations = ccmClass.getAssociations();
            for (int i = 0; i < associations.length; i++) {
                ICcmAssociationEnd thisEnd = associations[i];
                ICcmAssociation association = thisEnd.getAssociation();
                if (association instanceof ICcmViewClassAssociation
                        && ((ICcmViewClassAssociation) association).getLayout() == ICcmViewClassAssociation.LAYOUT_FLATTEN) {
                    ICcmAssociationEnd otherEnd = thisEnd.getOtherAssociationEnd();
                    collectUpdatableViewClasses((ICcmClass) otherEnd.getParticipant(), updatableClasses);
                }
            }
        }
    }

    /**
     * Emits onInsert, onUpdate and onDelete; each calls the super method first when the class
     * inherits, then one sys_*BaseObject call per updatable class in collection order.
     */
    private void writeUpdateMethods(ICcmClass ccmClass, Vector updatableClasses, int indent) throws IOException {
        BsfFileWriter myWriter = getFileWriter();
        boolean inherits = ccmClass.getInheritsFrom() != null;
        myWriter.writeln(indent, "public void onInsert()");
        myWriter.writeln(indent, "{");
        if (inherits) {
            myWriter.writeln(indent + 1, "super.onInsert();");
        }
        Iterator iter = updatableClasses.iterator();
        while (iter.hasNext()) {
            writeCall(indent + 1, "sys_insertBaseObject", (ICcmViewClass) iter.next());
        }
        myWriter.writeln(indent, "}");
        myWriter.writeln();
        myWriter.writeln(indent, "public void onUpdate()");
        myWriter.writeln(indent, "{");
        if (inherits) {
            myWriter.writeln(indent + 1, "super.onUpdate();");
        }
        iter = updatableClasses.iterator();
        while (iter.hasNext()) {
            writeCall(indent + 1, "sys_updateBaseObject", (ICcmViewClass) iter.next());
        }
        myWriter.writeln(indent, "}");
        myWriter.writeln();
        myWriter.writeln(indent, "public void onDelete()");
        myWriter.writeln(indent, "{");
        if (inherits) {
            myWriter.writeln(indent + 1, "super.onDelete();");
        }
        iter = updatableClasses.iterator();
        while (iter.hasNext()) {
            writeCall(indent + 1, "sys_deleteBaseObject", (ICcmViewClass) iter.next());
        }
        myWriter.writeln(indent, "}");
        myWriter.writeln();
    }

    /**
     * After the inherited output, for a view class attribute, adds one after-change handler per
     * on-property-change association whose base key contains the attribute's derived-from
     * attribute. The handler calls that association's load method on the changed object. The
     * emitted text refers to a variable ai, which must be in scope where this output lands.
     */
    protected void addEventListenersToAttributeInfo(ICcmClass ccmClass, ICcmAttribute attribute, int indent) throws IOException {
        super.addEventListenersToAttributeInfo(ccmClass, attribute, indent);
        BsfFileWriter myWriter = getFileWriter();

        //
        // For view class attributes that are part of a derived association key, reload the
        // associated object when the attribute changes.
        //
        if ((attribute instanceof ICcmViewClassAttribute)) {
            ICcmAssociationEnd[] associations = getOnPropertyChangeAssociations(ccmClass);
            ICcmAttribute derivedFromAttribute = ((ICcmViewClassAttribute) attribute).getDerivedFromAttribute();
            for (int j = 0; j < associations.length; j++) {
                ICcmAssociationEnd associationEnd = associations[j];
                ICcmAssociationEnd derivedFromAssociationEnd = 
                    ((ICcmViewClassAssociation) associationEnd
                        .getAssociation()).getDerivedFromAssociationEnd(associationEnd);
                if (derivedFromAssociationEnd == null) {
                    continue;
                }
                ICcmAttribute[] derivedFromAttributes = derivedFromAssociationEnd.getAttributes();
                for (int k = 0; k < derivedFromAttributes.length; k++) {
                    // Attributes are compared by reference; an attribute in the keys of two
                    // associations gets two handlers.
                    if (derivedFromAttribute == derivedFromAttributes[k]) {
                        myWriter.writeln(indent, "ai.addAfterChangeHandler(new com.melvirel.cpc.bsf.listeners.object.AfterFKChangeListener(){");
                        myWriter.writeln(indent + 1, "public void onAfterAttributeChange(com.melvirel.cpc.bsf.event.AfterAttributeChangeEvent event)");
                        myWriter.writeln(indent + 1, "{");
                        myWriter.writeln(indent + 2, "((" + 
                                ccmClass.getJavaName(false) + ")event.getObject())." + 
                                getLoadAssociationMethodName(associationEnd) + "();");
                        myWriter.writeln(indent + 1, "}});");
                    }
                }
            }
        }
    }

    /**
     * Add event listeners that need to be created at run time. For View Classes, the
     * generator will add an event listener to the base class info to update the
     * corresponding base class object.
     *
     * @param ccmClass The class being processed.
     * @param indent The indention level.
     * @throws IOException When an error occurs accessing the stream.
     */
    protected void addEventListenersToClassInfo(ICcmClass ccmClass, int indent) throws IOException {
        // After the inherited output, registers one StdAfterCommitListener per updatable class,
        // naming the base class and its update map. The map field exists only where
        // writeUpdateMethods wrote it, so both rely on the same collected list.
        super.addEventListenersToClassInfo(ccmClass, indent);
        BsfFileWriter myWriter = getFileWriter();
        Vector updatableClasses = new Vector();
        collectUpdatableViewClasses(ccmClass, updatableClasses);
        if (updatableClasses.size() > 0) {
            for (Enumeration localenum = updatableClasses.elements(); localenum.hasMoreElements();) {
                ICcmViewClass updatableClass = (ICcmViewClass) localenum.nextElement();
                myWriter.writeln(indent,
                        "s_classInfo.addAfterCommitListener(new com.melvirel.cpc.bsf.listeners.object.StdAfterCommitListener("
                        + updatableClass.getDerivedFromClass().getJavaName(true) + ".class, "
                        + getUpdateMapName(updatableClass) + "));");
            }
        }

        //
        // For inheriting view classes, reload flattened aggregations when a key attribute
        // of the base association changes.
        //
        if (ccmClass instanceof ICcmViewClass 
                && ((ICcmViewClass) ccmClass).getClassType() == ICcmViewClass.TYPE_INHERITS) {
            for (ICcmAssociationEnd associationEnd : ccmClass.getAssociations()) {
                ICcmAssociation association = associationEnd.getAssociation();
                if (association instanceof ICcmViewClassAssociation 
                        && QueryDef.isAggregation(associationEnd) 
                        && Helper.isFlattened(associationEnd)) {
                    ICcmAssociationEnd baseAssociationEnd = 
                        ((CcmViewClassAssociation)association).getDerivedFromAssociationEnd(associationEnd);
                    if (baseAssociationEnd != null) {
                        for (ICcmAttribute attribute : baseAssociationEnd.getAttributes()) {
                            addImportStatement("import com.melvirel.cpc.bsf.listeners.object.AfterFKChangeListener;", true); //$NON-NLS-1$
                            addImportStatement("import com.melvirel.cpc.bsf.event.AfterAttributeChangeEvent;", true); //$NON-NLS-1$

                            // The attribute constant is taken from the class this one inherits
                            // from, so the handler is attached to the inherited attribute's info.
                            String attributeName = ccmClass.getInheritsFrom().getJavaName(true) + "." + makeElementName(attribute);  //$NON-NLS-1$
                            myWriter.writeln(indent, "s_classInfo.getAttributeInfo(" + attributeName + ").");
                            myWriter.writeln(indent + 1, "addAfterChangeHandler(new AfterFKChangeListener(){");
                            myWriter.writeln(indent + 2, "public void onAfterAttributeChange(AfterAttributeChangeEvent event)");
                            myWriter.writeln(indent + 2, "{");
                            // The changed object is cast to the generated class and its load
                            // method is called, matching the name written by
                            // writeLoadAggregationMethods.
                            myWriter.writeln(indent + 3, "((" +
                                    ccmClass.getJavaName(false) + ")event.getObject())." + 
                                    getLoadAssociationMethodName(associationEnd) + "();");
                            myWriter.writeln(indent + 2, "}});");
                        }
                    }
                }
            }
        }
    }

    /**
     * Emits a call such as sys_updateBaseObject(Base.class, s_umapOrderView); the derived-from
     * class is non-null because collectUpdatableViewClasses adds only views that have one.
     */
    private void writeCall(int indent, String methodName, ICcmViewClass viewClass) throws IOException {
        BsfFileWriter myWriter = getFileWriter();
        ICcmClass derivedFromClass = viewClass.getDerivedFromClass();
        myWriter.writeln(indent, methodName + "(" + derivedFromClass.getJavaName(true) + ".class, "
                +  getUpdateMapName(viewClass) + ");");
    }

    private void writeUpdateMap(Vector updatableClasses, int indent) throws IOException {
        Iterator iter = updatableClasses.iterator();
        while (iter.hasNext()) {
            ICcmViewClass viewClass = (ICcmViewClass) iter.next();
            writeUpdateMap(viewClass, indent);
        }
    }

    /**
     * Emits a protected static String[][] field whose rows pair each view attribute with its base
     * attribute, view name first, because derivedFromAt0 is false.
     */
    private void writeUpdateMap(ICcmViewClass viewClass, int indent) throws IOException {
        BsfFileWriter myWriter = getFileWriter();
        ICcmClass derivedFromClass = viewClass.getDerivedFromClass();
        myWriter.writeln(indent, "protected static String[][] " + getUpdateMapName(viewClass) + " = new String[][]{");
        writeAttributeMap(viewClass.getAttributes(), derivedFromClass, false, indent + 2, true, myWriter);
        myWriter.writeln(indent, "};");
        myWriter.writeln();
    }

    /**
     * Attributes without a derived-from counterpart produce no row; each row ends with a comma,
     * which Java array initializers accept after the last element.
     */
    private void writeAttributeMap(ICcmAttribute[] attributes, ICcmClass derivedFromClass, boolean derivedFromAt0,
            int indent, boolean updatable, BsfFileWriter myWriter) throws IOException {
        for (int i = 0; i < attributes.length; i++) {
            ICcmAttribute attribute = attributes[i];
            ICcmAttribute derivedFromAttribute = getDerivedFromAttribute(attribute, updatable);
            if (derivedFromAttribute != null) {
                String attributeName = makeElementName(attribute);
                String derivedFromName = derivedFromClass.getJavaName(true) + "." + makeElementName(derivedFromAttribute);
                String name0, name1;
                // derivedFromAt0 chooses the column order: true puts the base name first, false
                // puts the view attribute first.
                if (derivedFromAt0) {
                    name0 = derivedFromName;
                    name1 = attributeName;
                } else {
                    name0 = attributeName;
                    name1 = derivedFromName;
                }
                myWriter.writeln(indent, "{" + name0 + ", " + name1 + "},");
            }
        }
    }

    /**
     * Builds the map field name from the view class name, e.g. view OrderView gives
     * s_umapOrderView; writeCall and the after-commit listeners use the same name.
     */
    private String getUpdateMapName(ICcmViewClass viewClass) {
        return "s_umap" + viewClass.getName();
    }

    /**
     * Names the load method after the other end's participant with its first letter upper-cased;
     * declarations and listener calls both use this, so they stay in step.
     */
    private String getLoadAssociationMethodName(ICcmAssociationEnd association) {
        return "load" + Helper.firstToUpper(association.getOtherAssociationEnd().getParticipant().getName());
    }
}
