/*
 * Static entry points that carry out API operations on engine objects, each taking the target
 * object as its first argument. Most operations that change an object make no server call here:
 * they build an action such as Checkin, Lock, Delete or ChangeClass and add it to the object with
 * addPendingAction. Others build new objects through Factory and link them by setting properties,
 * as with annotations, subfolders, containment relationships and publish requests. Lookup routines
 * first trim and check the identities, then resolve them through a Session from SessionLocator or
 * through an ObjectInstantiator. Stream accessors mark each ClientInputStream in use once handed
 * out, and fetchRequiredProperties loads missing properties before they are read.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.ApplySecurityTemplate;
import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.ChangeState;
import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.DemoteVersion;
import com.fentanix.api.action.Freeze;
import com.fentanix.api.action.InstallAddOn;
import com.fentanix.api.action.Lock;
import com.fentanix.api.action.MoveContent;
import com.fentanix.api.action.PromoteVersion;
import com.fentanix.api.action.RaiseEvent;
import com.fentanix.api.action.TakeFederatedOwnership;
import com.fentanix.api.action.Unlock;
import com.fentanix.api.admin.AddOn;
import com.fentanix.api.admin.Choice;
import com.fentanix.api.admin.ContentValidationRequest;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.PropertyDefinitionBinary;
import com.fentanix.api.admin.PropertyDefinitionBoolean;
import com.fentanix.api.admin.PropertyDefinitionDateTime;
import com.fentanix.api.admin.PropertyDefinitionFloat64;
import com.fentanix.api.admin.PropertyDefinitionId;
import com.fentanix.api.admin.PropertyDefinitionInteger32;
import com.fentanix.api.admin.PropertyDefinitionObject;
import com.fentanix.api.admin.PropertyDefinitionString;
import com.fentanix.api.admin.PropertyTemplateBinary;
import com.fentanix.api.admin.PropertyTemplateBoolean;
import com.fentanix.api.admin.PropertyTemplateDateTime;
import com.fentanix.api.admin.PropertyTemplateFloat64;
import com.fentanix.api.admin.PropertyTemplateId;
import com.fentanix.api.admin.PropertyTemplateInteger32;
import com.fentanix.api.admin.PropertyTemplateObject;
import com.fentanix.api.admin.PropertyTemplateString;
import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.ChoiceType;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.PublicationStatus;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Containable;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.RepositoryObject;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.events.CustomEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.MetadataCache;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyContent;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.api.publishing.PublishTemplate;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.meta.Util;
import com.fentanix.apiimpl.property.ClientInputStream;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyContentImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.util.IdGen;
import com.fentanix.apiimpl.util.SessionLocator;

import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;

/**
 * Has only static members and a private constructor, so it is never instantiated; all state comes
 * in through the arguments, and the only shared fields are constants.
 */
public class DispatchEntries
{
	/**
	 * Name of the property that holds a content transfer's stream; accessContentStream reads it
	 * and SetCaptureSource_101 writes it, so both work on the same property.
	 */
	private static final String CONTENT = "Content";

	private DispatchEntries(){}

	/**
	 * Builds a new class definition under superClass and gives it a copy of the superclass's
	 * PropertyDefinitions list. The object reference of the new definition follows the kind of the
	 * superclass's reference, and a Create action is attached only when an id is given.
	 */
	public static ClassDefinitionImpl CreateSubclass_21(ClassDefinitionImpl superClass, Id id) 
	{
		ObjectReferenceBase superOR = (ObjectReferenceBase)superClass.getObjectReference();
		ObjectReferenceBase newCDOR = null;
		// A superclass with a global reference gives a global reference for the new class;
		// otherwise the new reference is scoped to the same object store as the superclass.
		if (superOR instanceof GlobalIdentity)
			newCDOR = ObjectFactory.getGlobalReference(superOR.getClassIdentity(), id);
		else
			newCDOR = ObjectFactory.getRepositoryReference(superOR.getClassIdentity(), 
														   superOR.getObjectStoreReference(), id);

		// With a null id no Create action is built and createInstance gets null for it; the
		// one-argument overload always takes this path.
		Create ca = null;
		if (id != null)
			ca = new Create(newCDOR.getClassIdentity(), id.toString(), null, null, null, null);
		// The new instance is created from the superclass's own getSuperClasses() list and on the
		// superclass's connection.
		ClassDefinitionImpl newCD = (ClassDefinitionImpl)ObjectFactory.createInstance(newCDOR, 
											superClass.getSuperClasses(), superClass.getConnection(), ca);
		// Links the new definition back to superClass so that its parent can be found from the new
		// object.
		newCD.getProperties().putObjectValue("SuperclassDefinition", superClass);

		// fetch propertydefinitionlist for the superclass and put a copy
		// of that in the returned XCD
		if (!superClass.getProperties().isPropertyPresent("PropertyDefinitions"))
			superClass.fetchProperty("PropertyDefinitions", null);
		// Read only after the presence check above, which fetches PropertyDefinitions from the
		// server when the superclass does not hold it yet.
		Property superPdl = superClass.getPropertiesImpl().get("PropertyDefinitions");
		// Now clone and attach pdl to the new XCD
		Property newPdl = (Property) ((PropertyImpl) superPdl).clone();
		// The clone is attached to newCD, not superPdl itself, and the loop below changes the
		// entries of that clone.
		newCD.getPropertiesImpl().put(newPdl);

		// For each of the PDs, set its access so that it can be modified
		DependentObjectList pdList = newPdl.getDependentObjectListValue();
		Iterator iPd = pdList.iterator();
		// Only PropertyDefinitionObject entries get their access reset; definitions of any other
		// type keep the access they were cloned with.
		while (iPd.hasNext()) {
			EngineObject eo = (EngineObject)iPd.next();
			if (eo instanceof PropertyDefinitionObject) {
				unprotectProperties((PropertyDefinitionObject)eo);
			}
		}		
		return newCD;

	}

	// Certain properties of property definition objects are protected and 
	// cannot be modified
	private static void unprotectProperties(PropertyDefinitionObject pdo)
	{
		// A property that is missing falls back to a default: not system owned, persistent, and
		// not named "This". Only a system-owned definition that is either not persistent or named
		// "This" keeps its protection.
		boolean SystemOwned = false;
		if (pdo.getProperties().isPropertyPresent("IsSystemOwned") )
		{
			if(pdo.get_IsSystemOwned())
				SystemOwned = true;
		}

		boolean Persistent = true;
		if (pdo.getProperties().isPropertyPresent("PersistenceType") ){
			if(pdo.get_PersistenceType() == PropertyPersistence.NOT_PERSISTENT)
				Persistent = false;
		}

		boolean IsThis = false;
		if (	pdo.getProperties().isPropertyPresent("SymbolicName") &&
				pdo.get_SymbolicName() != null){
			if(pdo.get_SymbolicName().equals("This") ){
				IsThis = true;
			}
		}

		// unless system owned and either not persistent or symbolic name is "This",
		// allow access for the following three properties. Otherwise leave them protected
		PropertyImpl piReqd   = getPropertyImpl(pdo, "RequiredClassId");
		PropertyImpl piReflect= getPropertyImpl(pdo, "ReflectivePropertyId");
		PropertyImpl piDel    = getPropertyImpl(pdo, "DeletionAction");

		// Worked cases: not system owned gives true and access is reset; system owned, persistent
		// and named "Other" gives true; system owned and NOT_PERSISTENT gives false; system owned,
		// persistent and named "This" gives false.
		if (!SystemOwned || (Persistent && !IsThis) ) {
			// RequiredClassId is reset whenever the test passes, with no further check.
			resetPropertyAccess(piReqd);
			// the following two properties could be hidden, so examine them before resetting
			if (piReflect == null || piReflect.getState() != PropertyState.VALUE) {
				resetPropertyAccess(piReflect);
				resetPropertyAccess(piDel);
			}
		}
	}

	/**
	 * Returns null for a property the definition does not hold; resetPropertyAccess treats null as
	 * nothing to do.
	 */
	private static PropertyImpl getPropertyImpl(PropertyDefinitionObject pdo, String PropName)
	{
		PropertyImpl pi=null;
		if (pdo.getProperties().isPropertyPresent(PropName)) {
			pi = (PropertyImpl)pdo.getProperties().get(PropName);
		}
		return pi;
	}

	private static void resetPropertyAccess(PropertyImpl pi)
	{
		// The null guard lets callers pass the result of getPropertyImpl straight in, even when
		// the property is absent.
		if(pi!=null)
			pi.resetPropertyAccess((byte) 7);
	}

	/**
	 * Passes a null id, so the new class definition gets no Create action.
	 */
	public static ClassDefinitionImpl CreateSubclass_21(ClassDefinitionImpl superClass)
	{
		return CreateSubclass_21(superClass, null);
	}

	/**
	 * Copies every property of the event into a new PropertiesImpl, adds the event's object id as
	 * "Id", and queues a RaiseEvent on iobj under the event's class name.
	 */
	public static void RaiseEvent_139(IndependentObjectImpl iobj, CustomEvent customEvent)
	{
		PropertiesImpl properties = new PropertiesImpl();

		Iterator iter = customEvent.getProperties().iterator();
		while(iter.hasNext())
			properties.put((Property) iter.next());

		// Put after the copy loop, so the Id written here is the last value set on that name.
		properties.putValue("Id", ((CustomEventImpl)customEvent).getObjectId());

		RaiseEvent re = new RaiseEvent(properties, customEvent.getClassName());

		iobj.addPendingAction(re);
	}

	/**
	 * Only ContentTransfer objects are handled; for any other object the result is null. The
	 * parent reference and index in the transfer's DependentIdentity tell the server which content
	 * element to stream.
	 */
	public static InputStream AccessContentStream_104(EngineObject thisObj) throws EngineRuntimeException
	{
		InputStream iStream = null;
		if (thisObj instanceof ContentTransfer)
		{
			ContentTransferImpl ct = (ContentTransferImpl)thisObj;
			DependentIdentity ident = (DependentIdentity)ct.getObjectReference();
			iStream = accessContentStream(ct,
										  (ObjectReferenceBase)ident.getParentReference(),
										  ident.getIndex()
										 );
		}
		return iStream;
	}

	/**
	 * Works in three steps: check that the operation is allowed, reuse a stream already held in
	 * the Content property, and otherwise fetch a new stream from the session.
	 */
	private static InputStream accessContentStream(ContentTransferImpl thisObj, ObjectReferenceBase parentRef, Integer elementIndex)
	{
		InputStream iStream = null;
		boolean hasContentProperty = false;
		// Runs before any property is read, so a refused operation throws before any stream is
		// marked in use.
		thisObj.validateChangePreprocessingOperation("accessContentStream");
		PropertyImpl content = thisObj.getPropertiesImpl().find(CONTENT);
		if (content!=null)
		{
			hasContentProperty = true;
			Object cv = content.getInstanceValue();
			if (cv instanceof ClientInputStream)
			{
				ClientInputStream cistream = (ClientInputStream)cv;
				// A ClientInputStream is handed out at most once: when it is already in use,
				// iStream stays null and the code below fetches a fresh stream from the server.
				if (!cistream.isInUse())
				{
					// we can use an existing stream if it does get passed to the app
					iStream = cistream;
					cistream.setInUse();
				}
			}
			else
			if (cv instanceof InputStream)
			{
				iStream = (InputStream)cv;
			}
		}
		if (iStream==null)
		{
			Session session = SessionLocator.getSession(thisObj.getConnection());
			
			// ContentSize is read as a Float64 and cut to a long, so 1024.0 becomes 1024; when the
			// property is missing or null, a null size goes to the session.
			Long contentSize = null;
			PropertyImpl contentSizeProp = thisObj.getPropertiesImpl().find("ContentSize");
			if (contentSizeProp!=null && contentSizeProp.getFloat64Value()!=null)
				contentSize = contentSizeProp.getFloat64Value().longValue();
			
			// The element is located by parentRef and elementIndex; the returned stream is marked
			// in use right away because it is about to be handed to the caller.
			ClientInputStream ciStream = session.getContentStream((ConnectionImpl) thisObj.getConnection(),null,parentRef,null,elementIndex,null,contentSize,null);
			ciStream.setInUse();
			// we also set the property if the user did not request the property in a getProperties call
			// we need to do this else the persistObject call will execute this method and save back
			// the content to the server!
			if (!hasContentProperty)
			{
				// Added only when no Content property existed. If one existed but held an in-use
				// stream, it keeps that stream and the new one is just returned.
				PropertyContentImpl prop = new PropertyContentImpl(CONTENT, ciStream, (byte) 1);
				thisObj.getPropertiesImpl().put(prop);
				prop.setDirty(false); // so it is not copied back to the server!
			}
			iStream = ciStream;
		}
		return iStream;
	}

	/**
	 * Reads the content element list of a Document or an Annotation; any other type leaves the
	 * list null and is reported as having no content elements.
	 */
	public static InputStream AccessContentStream_105(EngineObject thisObj,int element) throws EngineRuntimeException
	{
		ContentElementList contentElements = null;
		if (thisObj instanceof Document)
		{
			contentElements = ((Document)thisObj).get_ContentElements();
		}
		else if (thisObj instanceof Annotation)
		{
			contentElements = ((Annotation)thisObj).get_ContentElements();
		}
		int size = 0;
		// size is assigned inside the condition, so it is set only when the list is non-null; an
		// empty list fails the same way as a missing one.
		if (contentElements==null || (size=contentElements.size())<1)
			throw new EngineRuntimeException(ExceptionCode.E_BAD_INDEX,null,ExceptionContext.API_NO_CONTENT_ELEMENTS,null);

		// Valid indexes are 0 to size-1: with 3 elements, 0, 1 and 2 pass and 3 or -1 throw
		// API_INDEX_OUT_OF_BOUNDS.
		if (element<0 || element>(size-1))
			throw new EngineRuntimeException(ExceptionCode.API_INDEX_OUT_OF_BOUNDS,null);

		ContentElement contentElement = (ContentElement)contentElements.get(element);
		if (contentElement instanceof ContentTransfer)
		{
			// Unlike AccessContentStream_104, the parent reference is the document or annotation
			// itself and the index is the one the caller gave.
			ObjectReferenceBase objRef = (ObjectReferenceBase)((IndependentObject)thisObj).getObjectReference();
			return accessContentStream((ContentTransferImpl)contentElement,objRef,new Integer(element));
		}
		else
			throw new EngineRuntimeException(ExceptionCode.API_NOT_A_CONTENT_TRANSFER,new Integer(element));
	}


	public static Integer GetAccessAllowed_154(EngineObjectImpl thisObj)
	throws EngineRuntimeException
	{
		// Delegates to the object's internal access value without any fetch or check here.
		return thisObj.getInternalAccessAllowed();
	}



	/**
	 * Rejects a null id and an id whose string form is empty; otherwise it only queues the action.
	 */
	public static void ApplySecurityTemplate_135(IndependentlyPersistableObjectImpl thisObj, Id applyStateId)
	{
		if( applyStateId!=null && applyStateId.toString().length()!=0 )
		{
			ApplySecurityTemplate pa = new ApplySecurityTemplate(applyStateId);
			thisObj.addPendingAction(pa);
		}
		else
		throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"applyStateId");
	}

	public static Versionable CancelCheckout_73(
		IndependentlyPersistableObject thisObj
		)
	{
		// Loads IsReserved and Reservation if they are not held locally; the call throws if either
		// one is still missing after the fetch.
		fetchRequiredProperties(thisObj, new String [] {"IsReserved", "Reservation"});

		boolean hasReservation = false;
		if (thisObj.getProperties().isPropertyPresent("Reservation")) {
			Property reservationProp = thisObj.getProperties().get("Reservation");
			// A Reservation property that is present but in the NO_VALUE state counts the same as
			// no reservation.
			if (!reservationProp.getState().equals(PropertyState.NO_VALUE))
				hasReservation = true;
		}
		if (!hasReservation) {
			throw new EngineRuntimeException(ExceptionCode.API_NOT_A_RESERVATION, null);
		}

		// The Delete is queued on the reservation object, not on thisObj, and that reservation
		// object is what the method returns.
		IndependentObjectImpl resObj = null;
		
		if (thisObj instanceof DocumentImpl) {
			DocumentImpl doc = (DocumentImpl)thisObj;
			resObj = (IndependentObjectImpl)doc.get_Reservation();
		}
		else if (thisObj instanceof VersionSeries) {
			VersionSeries vs = (VersionSeries)thisObj;
			resObj = (IndependentObjectImpl)vs.get_Reservation();
		}
		else {
			// Only DocumentImpl and VersionSeries objects can cancel a checkout; any other type
			// ends here.
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}

		// A null IsReserved is treated as false, so the Delete is still queued.
		Boolean isReserved = resObj.getProperties().getBooleanValue("IsReserved");
		if (isReserved != null && isReserved.booleanValue() == true) {
			throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.API_DISALLOW_INITIAL_VER_TO_CANCEL_CHECKOUT, null);
		}

		resObj.addPendingAction( new Delete() );
		return (Versionable)resObj;
	}


	public static void ChangeClass_15(IndependentlyPersistableObjectImpl thisObj,String className)
	{
		// Rejects a null or empty class name; the name is not checked any further here.
		if( className!=null && className.length()!=0 )
		{
			ChangeClass pa = new ChangeClass(className);
			thisObj.addPendingAction(pa);
		}
		else
		throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"className");
	}
	
	
	public static void ChangeState_77(IndependentlyPersistableObjectImpl thisObj, LifecycleChangeFlags flags)
	{
		// flags is passed on unchecked, including null.
		ChangeState pa = new ChangeState(flags);
		thisObj.addPendingAction(pa);
	}


	public static void Checkin_106(
		IndependentlyPersistableObjectImpl	thisObj,
		AutoClassify autoClassify,
		CheckinType checkinType) throws EngineRuntimeException
	{
		// A null AutoClassify or CheckinType becomes a null Boolean in the action rather than a
		// default.
		Checkin pa = new Checkin(	autoClassify!=null ?autoClassify.getBooleanValue():null,
									checkinType !=null ?checkinType.getBooleanValue() :null
								);
		thisObj.addPendingAction(pa);
	}


	public static void Checkout_16(
		IndependentlyPersistableObjectImpl thisObj,
		ReservationType					type,
		Id								reservationId,
		String							reservationClass,
		Properties						reservationProperties
		)
	{
		// The reservation id is passed as its string form, or as null; the type, class and
		// properties go in unchecked.
		Checkout pa = new Checkout(	reservationId !=null ? reservationId.toString()  : null,
									type, reservationClass, reservationProperties
								  );
		thisObj.addPendingAction(pa);
	}


	public static Annotation CreateAnnotation_80(
		IndependentlyPersistableObjectImpl	thisObj,
		int									annotatedContentElement,
		String								className
		)
	{
		// The object store is read before className is checked, so it is read even when the call
		// then fails on a bad name.
		ObjectStore os = thisObj.getObjectStore();
		if( className!=null && className.length()!=0 )
		{
			// The new annotation points back at thisObj and at the given content element index;
			// that index is not range-checked here.
			Annotation newAnno = Factory.Annotation.createInstance(os,className);

			newAnno.set_AnnotatedObject(thisObj);
			newAnno.set_AnnotatedContentElement(new Integer(annotatedContentElement));

			return newAnno;
		}
		else
		throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"className");
	}


	/**
	 * Builds a property definition object through ObjectFactory from a DependentIdentity named
	 * after the definition class, with null for the other two arguments.
	 */
	private static PropertyDefinition createPropertyDefinition(String propDefName)
	{
		// create a fake xcd reference
		return (PropertyDefinition)ObjectFactory.getInstance(new DependentIdentity(propDefName),null,null);
	}

	/**
	 * Picks the property definition type that matches the template's data type and sets the
	 * template on it as PropertyTemplate. A template of any type not tested below throws
	 * E_UNEXPECTED_EXCEPTION.
	 */
	public static PropertyDefinition CreateClassProperty_22(EngineObject thisObj) throws EngineRuntimeException
	{
		((RepositoryObject)thisObj).getObjectStore();

		// Each of the eight branches has the same pattern: cast the template, create the matching
		// definition, and store the template on it.
		if( thisObj instanceof PropertyTemplateBinary )
		{
			PropertyTemplateBinary	pt = (PropertyTemplateBinary)thisObj;
			PropertyDefinitionBinary pd = (PropertyDefinitionBinary)createPropertyDefinition("PropertyDefinitionBinary");
			pd.getProperties().putValue("PropertyTemplate",pt);
			return pd;
		}
		else
		if( thisObj instanceof PropertyTemplateBoolean )
		{
			PropertyTemplateBoolean	pt = (PropertyTemplateBoolean)thisObj;
			PropertyDefinitionBoolean pd = (PropertyDefinitionBoolean)createPropertyDefinition("PropertyDefinitionBoolean");
			pd.getProperties().putValue("PropertyTemplate",pt);
			return pd;
		}
		else
		if( thisObj instanceof PropertyTemplateDateTime )
		{
			PropertyTemplateDateTime	pt = (PropertyTemplateDateTime)thisObj;
			PropertyDefinitionDateTime pd = (PropertyDefinitionDateTime)createPropertyDefinition("PropertyDefinitionDateTime");
			pd.getProperties().putValue("PropertyTemplate",pt);
			return pd;
		}
		else
		if( thisObj instanceof PropertyTemplateFloat64 )
		{
			PropertyTemplateFloat64	pt = (PropertyTemplateFloat64)thisObj;
			PropertyDefinitionFloat64 pd = (PropertyDefinitionFloat64)createPropertyDefinition("PropertyDefinitionFloat64");
			pd.getProperties().putValue("PropertyTemplate",pt);
			return pd;
		}
		else
		if( thisObj instanceof PropertyTemplateId )
		{
			PropertyTemplateId	pt = (PropertyTemplateId)thisObj;
			PropertyDefinitionId pd = (PropertyDefinitionId)createPropertyDefinition("PropertyDefinitionId");
			pd.getProperties().putValue("PropertyTemplate",pt);
			return pd;
		}
		else
		if( thisObj instanceof PropertyTemplateInteger32 )
		{
			PropertyTemplateInteger32	pt = (PropertyTemplateInteger32)thisObj;
			PropertyDefinitionInteger32 pd = (PropertyDefinitionInteger32)createPropertyDefinition("PropertyDefinitionInteger32");
			pd.getProperties().putValue("PropertyTemplate",pt);
			return pd;
		}
		else
		if( thisObj instanceof PropertyTemplateObject )
		{
			PropertyTemplateObject	pt = (PropertyTemplateObject)thisObj;
			PropertyDefinitionObject pd = (PropertyDefinitionObject)createPropertyDefinition("PropertyDefinitionObject");
			pd.getProperties().putValue("PropertyTemplate",pt);
			return pd;
		}
		else
		if( thisObj instanceof PropertyTemplateString )
		{
			PropertyTemplateString	pt = (PropertyTemplateString)thisObj;
			PropertyDefinitionString pd = (PropertyDefinitionString)createPropertyDefinition("PropertyDefinitionString");
			pd.getProperties().putValue("PropertyTemplate",pt);
			return pd;
		}
		else
		throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION,null);
	}


	/**
	 * The name must be non-empty and free of path characters, so "a/b" or "x:y" is rejected. The
	 * subfolder is created with a null class name, named, and given thisObj as its parent, which
	 * assumes thisObj is a Folder.
	 */
	public static Folder CreateSubFolder_65(EngineObjectImpl thisObj, String name)
	throws EngineRuntimeException
	{
		if(name==null || name.length()<1 || !isValidPathCharacters(name))
		    throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"name");
		    
		Folder folder = (Folder)thisObj;
		ObjectStore os = thisObj.getObjectStore();
		Folder subFolder = Factory.Folder.createInstance(os, null);
		subFolder.set_FolderName(name);
		subFolder.set_Parent( folder );
		return subFolder;
	}

	public static void DemoteVersion_134(IndependentlyPersistableObjectImpl thisObj) {
		// Only queues a DemoteVersion action; this method makes no server call.
		DemoteVersion pa = new DemoteVersion();
		thisObj.addPendingAction(pa);
	}


	/** 
	 * Decides whether the class represented by this ClassDescription, or one of its
	 * superclasses, matches className. The comparison ignores case and is made against
	 * the Id of the class if className is an Id, else against its SymbolicName.
	 */
	public static Boolean DescribedIsOfClass_29(EngineObject thisObj, String className)
	throws EngineRuntimeException
	{
		// Uses the metadata cache when the description has a scope and the cache is enabled for
		// it; otherwise it walks the superclass chain, comparing one level at a time. Example:
		// asking for "Document" on a class "Email" whose superclass is "Document" fails the first
		// comparison, moves up one level, and returns TRUE.
		if(className == null || className.length()==0)
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"className");

		// Set the type of the class description object so that we
		// can call the correct method
		ClassDescription cd = (ClassDescription)thisObj;

		
		// Use MetadataCache if we are using it already...
		if (cd.getScope() != null)
		{
			// create a flag to capture the decision whether to use the metadata cache or not
			boolean cmcEnabled = false;
			// Any Throwable from the cache check turns off the cache path and falls back to the
			// walk below, so the check can never make this method fail.
			try
			{
				// check whether we need to use CMC or not!
				cmcEnabled = Util.INSTANCE.isCacheEnabled(cd);
			}
			catch(Throwable t)
			{
				cmcEnabled = false;
			}
			if(true == cmcEnabled)
			{
				MetadataCache cache = Factory.MetadataCache.getDefaultInstance();
				return  cache.describedIsOfClass(cd, className);			
			}
		}
		
		String compareString = null;
		String [] requiredProperties;
		
		// Check if the class is given by Id
		if (Id.isId(className) == true)
		{
			// When className is an Id, the comparison uses the object id string, and because
			// compareToIgnoreCase is used, differences only in letter case still match.
			compareString = ((ClassDescriptionImpl)cd).getObjectId().toString();				
			// Fetch only the required properties
			requiredProperties = new String [] {"SuperclassDescription"};
		}
		else
		{
			compareString = null;
			
			requiredProperties = new String [] {
													"SuperclassDescription",
													"SymbolicName"
											   };
		}
		// fetchRequiredProperties throws if a property is still missing after the fetch, so
		// SymbolicName can be read safely below on the name path.
		fetchRequiredProperties(cd, requiredProperties);
		// At this point we definitely either have 
		// the symbolic name or Id of the class with us.
		if (compareString == null)
			compareString = cd.get_SymbolicName();

		// A null or empty compare string ends the walk and the method returns FALSE.
		while (compareString != null && compareString.length() > 0)
		{
			// If the Symbolic name or Id of the CD object is
			// the same as the className passed in... then return true.
			if(compareString.compareToIgnoreCase(className)==0)			
				return Boolean.TRUE;
			else
			{
				// Ok, so try the super class of the CD object which is currently
				// being checked
				try
				{
                    // Try searching for it in the data model first. If it is
                    // not found, contact the server and fetch it from there
                    try
                    {
					    // The superclass is read from properties already held locally first, which
					    // avoids a server call when the chain is already loaded.
					    Properties properties = cd.getProperties();
					    cd = (ClassDescription)properties.getEngineObjectValue("SuperclassDescription");
				    }
				    catch(Throwable t)
				    {
				        // All exceptions/errors are caught
				        try
				        {
				            // Used only after the local read throws; a failure here too sets cd to
				            // null and ends the walk.
				            cd = cd.get_SuperclassDescription();
				        }
				        catch(Throwable t1)
				        {
				            // The super class could be read neither locally nor
				            // from the server. Making cd null will cause us to exit
				            // out of the while loop and return saying that we are
				            // not an instance (describedIsOfClass) of the type passed in.
				            cd = null;
				        }
				    }
				    
				    // A null superclass means the top of the chain was reached without a match.
				    if(cd == null)
				        break;
					// Fetch only the required properties
					fetchRequiredProperties(cd, requiredProperties);
				}
				catch(EngineRuntimeException ere)
				{
					// A failed fetch of a superclass's properties ends the search with FALSE
					// instead of passing the exception on.
					break;
				}

				// Check if the class is given by Id
				if (Id.isId(className) == true)
					compareString = ((ClassDescriptionImpl)cd).getObjectId().toString();
				else
					compareString = cd.get_SymbolicName();
			}
		}
		// If we have come here, then we are
		// not an instance of className passed in
		// (className was not found in the superclasses).
		return Boolean.FALSE;

	}


	/**
	 * Checks that thisObj is a Folder and containee is Containable, then builds a containment
	 * relationship with the containee as Head and the folder as Tail. containmentName is passed
	 * through even when it is null.
	 */
	public static ReferentialContainmentRelationship File_63(
		EngineObjectImpl 				thisObj,
		IndependentlyPersistableObject	containee, 
		AutoUniqueName					autoUniqueName,
		String 							containmentName,
		DefineSecurityParentage 		defineSecurityParentage
	)
	{
		if(thisObj == null || !(thisObj instanceof Folder))
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"parentFolder");
			
		if(containee == null || !(containee instanceof Containable))
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"containee");

		// A null value defaults to not defining security parentage.
		if ( defineSecurityParentage==null )
			defineSecurityParentage = DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE;

		// create the ReferentialContainmentRelationship
		
		FolderImpl parentFolder = (FolderImpl)thisObj;
		ObjectStore os = parentFolder.getObjectStore();
		ReferentialContainmentRelationship rcr = null;
		
		// if containee is versionable, create DynamicReferentialContainmentRelationship
		// else create ordinary ReferentialContainmentRelationship

		if (containee instanceof Versionable) 
		{
			// A Versionable containee gets the dynamic relationship class; any other containee
			// gets the plain class.
			rcr =
				Factory.DynamicReferentialContainmentRelationship.createInstance(os, "DynamicReferentialContainmentRelationship", autoUniqueName, defineSecurityParentage);
		}
		else {
			rcr =
				Factory.ReferentialContainmentRelationship.createInstance(os,"ReferentialContainmentRelationship",autoUniqueName,defineSecurityParentage);
		}
		
		rcr.set_Head(containee);
		rcr.set_Tail(parentFolder);
		rcr.set_ContainmentName(containmentName);

		return rcr;
	}


	public static void Freeze_18(IndependentlyPersistableObjectImpl thisObj)
	{
		Freeze pa = new Freeze();
		thisObj.addPendingAction(pa);
	}


	/**
	 * Gets the object from the scope and, only when it is an IndependentlyPersistableObjectImpl,
	 * attaches a Create pending action carrying objectId; objects of other types are returned
	 * without one.
	 */
	public static IndependentObject createObject(InstantiatingScope scope,
											 String classIdentity,
											 Id    objectId
											)
	{
		IndependentObject obj = scope.getObject(classIdentity, objectId);
		if (obj instanceof IndependentlyPersistableObjectImpl)
			IndependentlyPersistableObjectImpl.addCreatePendingAction((IndependentlyPersistableObjectImpl)obj, objectId, null , null, null, null);
		
		return obj;
	}

	public static IndependentObject getObject(DomainImpl domain,
											  String classIdentity,
											  String objectIdentity)
	{
		// The class identity is trimmed and required; a blank object identity becomes null and is
		// passed on as null.
		classIdentity = validateClassIdentity(initIdentity(classIdentity));
		objectIdentity = initIdentity(objectIdentity);
		return getObject(ObjectInstantiator.DOMAIN_NAME, domain, classIdentity, objectIdentity);
	}

	public static IndependentObject getObject(DomainImpl domain,
											  String classIdentity,
											  Id    objectId)
	{
		// Only the class identity is checked; objectId may be null here, unlike in the fetchObject
		// overloads that take an Id.
		classIdentity = validateClassIdentity(initIdentity(classIdentity));			
		return getObject(ObjectInstantiator.DOMAIN_ID, domain, classIdentity, objectId);
	}

	public static IndependentObject fetchObject(DomainImpl domain, 
												String classIdentity,
												String objectIdentity,
												PropertyFilter filter)
	{
		// The object identity string is passed to the global reference as given, with no trimming
		// or check.
		classIdentity = validateClassIdentity(initIdentity(classIdentity));
		GlobalIdentity objectReference = ObjectFactory.getGlobalReference(classIdentity, objectIdentity);
		ConnectionImpl connection = (ConnectionImpl)domain.getConnection();
		Session session = SessionLocator.getSession(connection);
		return (IndependentObject)session.getObject(connection, objectReference, filter, null);
	}

	public static IndependentObject fetchObject(Connection connection, 
												String classIdentity,
												String objectIdentity,
												PropertyFilter filter)
	{
		classIdentity = validateClassIdentity(initIdentity(classIdentity));
		// Same as the domain overload, but the session is found from the connection directly.
		GlobalIdentity objectReference = ObjectFactory.getGlobalReference(classIdentity, objectIdentity);
		Session session = SessionLocator.getSession(connection);
		return (IndependentObject)session.getObject((ConnectionImpl)connection, objectReference, filter, null);
	}

	public static IndependentObject fetchObject(DomainImpl domain, 
												String classIdentity,
												Id    objectId,
												PropertyFilter filter)
	{
		classIdentity = validateClassIdentity(initIdentity(classIdentity));
		// Requires a non-null objectId before the reference is built.
		validateObjectId(objectId);
		GlobalIdentity objectReference = ObjectFactory.getGlobalReference(classIdentity, objectId);
		ConnectionImpl connection = (ConnectionImpl)domain.getConnection();
		Session session = SessionLocator.getSession(connection);
		return (IndependentObject)session.getObject(connection, objectReference, filter, null);
	}

	public static IndependentObject getObject(ObjectStoreImpl objectStore,
											  String classIdentity,
											  String objectIdentity)
	{
		classIdentity = validateClassIdentity(initIdentity(classIdentity));
		objectIdentity = initIdentity(objectIdentity);
		// Same normalising as the domain overload, with the object-store-by-name instantiator.
		return getObject(ObjectInstantiator.OBJECT_STORE_NAME, objectStore, classIdentity, objectIdentity);
	}
	
	public static IndependentObject getObject(ObjectStoreImpl objectStore,
											  String classIdentity,
											  Id    objectId)
	{
		classIdentity = validateClassIdentity(initIdentity(classIdentity));
		// The objectId is passed on without a null check.
		return getObject(ObjectInstantiator.OBJECT_STORE_ID, objectStore, classIdentity, objectId);
	}

	/**
	 * Makes at most two attempts. The first passes no superclass list; if it fails with
	 * API_UNSUPPORTED_API_CLASS, the superclasses are loaded from the metadata cache and the call
	 * is retried once. If the retry fails the same way, the first exception is thrown. An
	 * exception with any other code is thrown at once.
	 */
	private static IndependentObject getObject(ObjectInstantiator instantiator,
											   InstantiatingScope scope,
											   String classIdentity,
											   Object objectIdentity)
	{
		EngineRuntimeException exception = null;
		String[] superClassIdentities = null;

		// If the class is not a supported API class, retry with its
		// superclasses taken from the metadata cache.
		while(true)
		{
            try
            {
			    return (IndependentObject)instantiator.getInstance(null, 
					                                               scope, 
					                                               classIdentity, 
					                                               superClassIdentities, 
					                                               objectIdentity);
            }
            catch(EngineRuntimeException e)
            {
			    if(!ExceptionCode.API_UNSUPPORTED_API_CLASS.equals(e.getExceptionCode()))
			    {
			        throw e;
			    }
			    // exception is null only on the first failure, which bounds the loop to two
			    // attempts.
			    if (exception==null) exception = e;
			    else throw exception;
			    superClassIdentities = ObjectFactory.getSuperClassesFromCMC(scope, classIdentity);
            }

		}
	}					   

        				
	/**
	 * Both identities are trimmed and required; the object is fetched through a repository
	 * reference scoped to this object store's global reference.
	 */
	public static IndependentObject FetchObject_28(ObjectStoreImpl objectStore, 
												   String classIdentity, 
												   String objectIdentity,
												   PropertyFilter filter)
	{
		classIdentity	 = validateClassIdentity(initIdentity(classIdentity));
		objectIdentity   = validateObjectIdentity(initIdentity(objectIdentity));
		
		GlobalIdentity storeReference = (GlobalIdentity)objectStore.getObjectReference();
		ObjectReferenceBase objectReference = ObjectFactory.getRepositoryReference(classIdentity, storeReference, objectIdentity);
		ConnectionImpl connection = (ConnectionImpl)objectStore.getConnection();
		Session session = SessionLocator.getSession(connection);
		return (IndependentObject)session.getObject(connection, objectReference, filter, null);
	}

	public static IndependentObject fetchObject(ObjectStoreImpl objectStore, 
												   String classIdentity, 
												   Id objectId,
												   PropertyFilter filter)
	{
		classIdentity	 = validateClassIdentity(initIdentity(classIdentity));
		// An Id lookup requires a non-null id but needs no trimming.
		validateObjectId(objectId);
		GlobalIdentity storeReference = (GlobalIdentity)objectStore.getObjectReference();
		ObjectReferenceBase objectReference = ObjectFactory.getRepositoryReference(classIdentity, storeReference, objectId);
		ConnectionImpl connection = (ConnectionImpl)objectStore.getConnection();
		Session session = SessionLocator.getSession(connection);
		return (IndependentObject)session.getObject(connection, objectReference, filter, null);
	}


	public static IndependentObject FetchAndLockObject_123(ObjectStoreImpl objectStore,
														   String classIdentity,
														   String objectIdentity,
														   long   timeout,
														   String lockOwner,
														   PropertyFilter filter)
	
	{
		// Fetches first and then queues a Lock, so a type that cannot be locked throws only after
		// the fetch has been done.
		IndependentObject object = FetchObject_28(objectStore, classIdentity, objectIdentity, filter);
		object = lockObject(object, timeout, lockOwner);
		return object;
	}


	public static IndependentObject fetchAndLockObject(ObjectStoreImpl objectStore,
													   String classIdentity,
													   Id	 objectId,
													   long   timeout,
													   String lockOwner,
													   PropertyFilter filter)
	
	{
		// Same as FetchAndLockObject_123, with the object given by Id.
		IndependentObject object = fetchObject(objectStore, classIdentity, objectId, filter);
		object = lockObject(object, timeout, lockOwner);
		return object;
	}


	/**
	 * Only Document, Folder and CustomObject instances can be locked; for any
	 * other object an exception is thrown.
	 */
	private static IndependentlyPersistableObjectImpl lockObject(IndependentObject object, long timeout, String lockOwner)
	{
		// The object passed in is cast and returned as the same instance, with a Lock action now
		// queued on it.
		if (!(object instanceof Document) && !(object instanceof Folder) && !(object instanceof CustomObject))
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_LOCKABLE, null);
		
		IndependentlyPersistableObjectImpl lockable = (IndependentlyPersistableObjectImpl)object;
		Lock_119(lockable, timeout, lockOwner);
		return lockable;
	}


	
	/**
	 * For class & object identity, if the string is longer than 0, returns
	 * the String after trim, else return null.
	 */
	private static String initIdentity(String identity)
	{
		if (identity != null)
		{
			// Example: "  Folder1 " becomes "Folder1", and "   " becomes null.
			identity = identity.trim();
			// if the string is of length 0, then reset the pointer... important
			// for the optionality of the getObject call on server.
			if (identity.length() == 0)
				identity = null;
		}
		return identity;
	}


	/**
	 * Checks input symbolic name for correctness
	 * @param classIdentity -> As specified by the user
	 */
	private static String validateClassIdentity(String classIdentity)
	{
		// Returns its argument unchanged, so calls can be chained onto initIdentity.
		if (classIdentity == null || classIdentity.length() == 0)
		{
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "classIdentity");
		}
		return classIdentity;
	}

	/**
	 * Checks input object identity for correctness
	 * @param objectIdentity -> As specified by the user
	 */
	private static String validateObjectIdentity(String objectIdentity)
	{
		// Used only by FetchObject_28, where the object identity is mandatory.
		if (objectIdentity == null || objectIdentity.length() == 0)
		{
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectIdentity");
		}
		return objectIdentity;
	}

	/**
	 * If input id null, then generate new id value
	 * @param id -> As specified by the user
	 */
	private static Id initId(Id id)
	{
		// The supplied id is never checked; only null is replaced by a generated one.
		if (id == null)
		{
			return IdGen.createId();
		}
		return id;
	}

	/**
	 * Checks input id for correctness
	 * @param objectId -> As specified by the user
	 */
	private static void validateObjectId(Id objectId)
	{
		// Only null is rejected; the id's format is not checked.
		if (objectId == null)
		{
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, "objectId");
		}
	}


	public static Boolean IsCurrent_34(EngineObject thisObj)
	{
		// No need to check whether this object has been persistent or not
		// Checking if the object is dirty i.e. if its state is newer than
		// that on the server, is only required
		if(thisObj.getProperties().isDirty())
			return Boolean.FALSE;
		else
			return Boolean.TRUE;
	}

	public static Boolean IsLocked_122(EngineObject thisObj)
	{
		// Loads any of the three properties that are missing; the call throws if one of them is
		// still absent after the fetch.
		fetchRequiredProperties((IndependentObject)thisObj, new String [] {	
																	"LockToken", 
																	"LockTimeout", 
																	"DateLastModified"
																 });
		
		Id token = thisObj.getProperties().getIdValue("LockToken");
		Integer timeoutSeconds = thisObj.getProperties().getInteger32Value("LockTimeout");
		
		// A missing token or timeout means not locked. Otherwise the lock holds while the seconds
		// since DateLastModified are at most LockTimeout: 100 s elapsed with a timeout of 300
		// gives TRUE, and 400 s elapsed gives FALSE.
		if (token != null && timeoutSeconds != null)
		{
			Date lastModifiedDate = thisObj.getProperties().getDateTimeValue("DateLastModified");
			// compare in whole seconds
			long lastModSecs   = lastModifiedDate.getTime()/1000;
			// Both times are cut to whole seconds before subtracting, so an elapsed time exactly
			// equal to the timeout still counts as locked.
			long currentTimeSecs = System.currentTimeMillis() / 1000;
			if ((currentTimeSecs - lastModSecs) <= timeoutSeconds.intValue())
				return Boolean.TRUE;
			else 
				return Boolean.FALSE;
		}
		return Boolean.FALSE;
	}


	public static void Lock_119(IndependentlyPersistableObjectImpl thisObj, long timeout, String owner)
	{
		// owner may be null; UpdateLock_121 always passes null.
		Lock pa = new Lock(new Long(timeout),owner);
		thisObj.addPendingAction(pa);
	}


	public static void Move_68(Folder thisObj, Folder targetFolder)
	throws EngineRuntimeException
	{
		if(targetFolder==null)
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"targetFolder");
		// The move is done only by setting the new parent; no action is queued here.
		thisObj.set_Parent(targetFolder);
	}

	public static void MoveContent_116(IndependentlyPersistableObjectImpl thisObj, StorageArea storageArea)
	throws EngineRuntimeException
	{
		// storageArea must not be null, since its Id is read at once; the second argument to the
		// action is always FALSE.
		MoveContent pa = new MoveContent(storageArea.get_Id().toString(), Boolean.FALSE);
		thisObj.addPendingAction(pa);
	}


	public static void PromoteVersion_133(IndependentlyPersistableObjectImpl thisObj)
	{
		// Only queues a PromoteVersion action; this method makes no server call.
		PromoteVersion pa = new PromoteVersion();
		thisObj.addPendingAction(pa);
	}

	public static void SetCaptureSource_101(EngineObject thisObj,InputStream source) throws EngineRuntimeException
	{
		// A null source is rejected even when thisObj is not a content transfer; for a
		// non-ContentTransfer object the call then does nothing.
		if (source==null)
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"source");
		
		if( thisObj instanceof ContentTransfer )
		{
			PropertyContent content = null;
			((EngineObjectImpl)thisObj).validateChangePreprocessingOperation("setCaptureSource");
			// An existing Content property gets the new stream; otherwise a new property is added,
			// so a later accessContentStream call returns this stream.
			if (thisObj.getProperties().isPropertyPresent(CONTENT))
			{
				content = (PropertyContent)thisObj.getProperties().get(CONTENT);
				content.setValue(source);
			}
			else
				thisObj.getProperties().putValue(CONTENT, source);
		}
	}


	/**
	 * Finds the single containment relationship between this folder and the containee by their
	 * ids, and queues a Delete on it. No match throws API_NOT_FILED_IN_FOLDER and more than one
	 * throws API_MULTIPLY_FILED_IN_FOLDER.
	 */
	public static ReferentialContainmentRelationship Unfile_64(
		IndependentlyPersistableObjectImpl  thisObj,
		IndependentlyPersistableObject 	ncontainee
	)
	{
		if(thisObj == null || !(thisObj instanceof Folder))
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"parentFolder");

		IndependentlyPersistableObjectImpl containee = (IndependentlyPersistableObjectImpl)ncontainee;
		if(containee == null || !(containee instanceof Containable))
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"containee");

		Id tailId = ((RepositoryIdentity)thisObj.getObjectReference()).getObjectId();
		Id headId = ((RepositoryIdentity)containee.getObjectReference()).getObjectId();
		
		// find the rcr with this tail and head
		RepositorySearch rs = new RepositorySearch();
		String sqlString = "SELECT Id FROM ReferentialContainmentRelationship WITH INCLUDESUBCLASSES WHERE (Head = Object(" + headId.toString() + ")) AND (Tail = Object(" + tailId.toString() + "))";
		SearchSQL sql = new SearchSQL(sqlString);
		ObjectStore os = thisObj.getObjectStore();
		
		// if there is no rcr for this tail and head, or more than 1 rcr
		// throw exception
		RepositoryRowSet rrs = rs.fetchRows(new ObjectStore[] {os},sql,null,new Integer(2),null,Boolean.FALSE);
		Iterator i = rrs.iterator();
		if (!(i.hasNext()))
			throw new EngineRuntimeException(ExceptionCode.API_NOT_FILED_IN_FOLDER,null);
		RepositoryRow rr = (RepositoryRow)i.next();
		if (i.hasNext())	// 2 rrs fetched already
			throw new EngineRuntimeException(ExceptionCode.API_MULTIPLY_FILED_IN_FOLDER,null);
		
		// rrs contains 1 rr
		Id id = rr.getProperties().getIdValue("Id");
		// fetch the rcr
		ReferentialContainmentRelationship rcr = 
			Factory.ReferentialContainmentRelationship.getInstance(os, "ReferentialContainmentRelationship", id);
		// The Delete is queued on the relationship object that is returned, not on the folder or
		// the containee.
		rcr.addPendingAction(new Delete());

		return rcr;
	}

	/**
	 * Removes the entry with this containment name from the folder: it looks up relationships
	 * whose Tail is the folder's path and whose name matches, then queues a Delete on the one
	 * whose name is an exact match.
	 */
	public static ReferentialContainmentRelationship Unfile(
		IndependentlyPersistableObjectImpl  thisObj,
		String 	containmentName
	)
	{
		if(thisObj == null || !(thisObj instanceof Folder))
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"parentFolder");

		if(containmentName == null || containmentName.length()==0)
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"containmentName");
			
		FolderImpl parentFolder = (FolderImpl)thisObj;
		ObjectStore os = parentFolder.getObjectStore();

		// PathName is fetched only when it is not held locally, because the query below needs it.
		if(!parentFolder.getProperties().isPropertyPresent("PathName"))
			parentFolder.fetchProperties(new String [] { "PathName"});
		
		RepositorySearch rs = new RepositorySearch();
		// Both values are placed inside quoted query literals, so single quotes are doubled: "a'b"
		// becomes "a''b".
		String pathName = escapeSQLQuerySpecialCharacter(parentFolder.get_PathName());//Escape special character
		String contName = escapeSQLQuerySpecialCharacter(containmentName);//Escape special character
		String sqlString = "SELECT Id, ContainmentName FROM ReferentialContainmentRelationship WITH INCLUDESUBCLASSES WHERE Tail = Object('" + pathName  + "') and ContainmentName = '" + contName + "'";
		SearchSQL sql = new SearchSQL(sqlString);
		
		// Only the rows returned here are scanned; if none of them has an exact name match, the
		// method throws API_NOT_FILED_IN_FOLDER below.
		RepositoryRowSet rrs = rs.fetchRows(new ObjectStore[] {os},sql,null,new Integer(10),null,Boolean.TRUE);
		
		Iterator it = rrs.iterator();
		if (!(it.hasNext()))
			throw new EngineRuntimeException(ExceptionCode.API_NOT_FILED_IN_FOLDER,null);
			
        // the query may return more than one row, so pick the one
        // whose containment name matches exactly
        
		Id id = null;
        
		while (it.hasNext()){
			RepositoryRow rr = (RepositoryRow)it.next();
		
		    String name = rr.getProperties().getStringValue("ContainmentName");
		    
		    // compareTo is case-sensitive, so a row named "Report" does not match "report".
		    if(name.compareTo(containmentName) == 0){
			    id = rr.getProperties().getIdValue("Id");
			    // there can be only one rr with these tail and containmentName)
			    break;
		    }
		}

		if(id == null)
			throw new EngineRuntimeException(ExceptionCode.API_NOT_FILED_IN_FOLDER, null);

		ReferentialContainmentRelationship rcr = 
			Factory.ReferentialContainmentRelationship.getInstance(os, "ReferentialContainmentRelationship", id);
		rcr.addPendingAction(new Delete());

		return rcr;
	}


	public static void Unlock_120(IndependentlyPersistableObjectImpl thisObj)
	{
		// Only queues an Unlock action; this method makes no server call.
		thisObj.addPendingAction(new Unlock());
	}


	public static void UpdateLock_121(IndependentlyPersistableObjectImpl thisObj, long timeout)
	{
		// An object that has never been saved cannot have its lock updated.
		if( thisObj.isNew() )
			throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
		// Reuses the Lock action with a null owner, so only the timeout is renewed.
		Lock pa = new Lock(new Long(timeout),null);
		thisObj.addPendingAction(pa);
	}

	
	public static void setValue_39(EngineObject thisObj, Object value)
		throws EngineRuntimeException
	{
		// Choice values cannot be set this way; every call throws E_NOT_SUPPORTED.
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}
	
	public static Object getValue_39(EngineObject thisObj)
		throws EngineRuntimeException
	{
		// Returns the value that matches ChoiceType: the integer for INTEGER and the string for
		// STRING. Any other non-null type gives null.
		Choice choice = (Choice)thisObj;
		ChoiceType ct = null;
        // A failure to read the type is swallowed and leaves ct null, so the fallback below is
        // used.
        try{
    		ct = choice.get_ChoiceType();
        }catch (Exception e){}
        
		if (ct == ChoiceType.INTEGER){
		    return choice.get_ChoiceIntegerValue();
		}
		else if (ct == ChoiceType.STRING){
		    return choice.get_ChoiceStringValue();
		}
		else if (ct == null){
	        // With no known type, the string value is tried first and then the integer value; if
	        // both throw, the result is null.
	        try{
	            return choice.get_ChoiceStringValue();
	        }catch (Exception e){
		        try{
	            	return choice.get_ChoiceIntegerValue();
		        }catch (Exception e1){
                }
            }
        }

		return null;
	}


	/**
	 * Each of the enable-on getters and setters below throws E_NOT_SUPPORTED and never reads or
	 * writes the object.
	 */
	public static Boolean getEnableOnUpdate_146
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static void setEnableOnUpdate_146
	(	EngineObject thisObj, Boolean value )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static Boolean getEnableOnClassifyComplete_151
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static void setEnableOnClassifyComplete_151
	(	EngineObject thisObj, Boolean value )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static Boolean getEnableOnElementRemove_150
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static void setEnableOnElementRemove_150
	(	EngineObject thisObj, Boolean value )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static Boolean getEnableOnDelete_145
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static void setEnableOnDelete_145
	(	EngineObject thisObj, Boolean value )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static Boolean getEnableOnCreate_144
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static void setEnableOnCreate_144
	(	EngineObject thisObj, Boolean value )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static Boolean getEnableOnAdd_149
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static void setEnableOnAdd_149
	(	EngineObject thisObj, Boolean value )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static Boolean getEnableOnCheckOut_148
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static void setEnableOnCheckOut_148
	(	EngineObject thisObj, Boolean value )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}
	
	
	public static Boolean getEnableOnElementAdd_149
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}
	
	
	public static void setEnableOnElementAdd_149
	(	EngineObject thisObj, Boolean value )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}
	
	
	public static Boolean getEnableOnCheckIn_147
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}
	
	
	public static void setEnableOnCheckIn_147
	(	EngineObject thisObj, Boolean value )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	/**
	 * The promote and demote flag accessors follow the same pattern and also always throw.
	 */
	public static void setEnableOnPromoteVersion_152
	(	EngineObject thisObj, Boolean value )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static Boolean getEnableOnPromoteVersion_152
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static void setEnableOnDemoteVersion_153
	(	EngineObject thisObj, Boolean value )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}


	public static Boolean getEnableOnDemoteVersion_153
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,null);
	}

	public static final String PUBLISH_OPTIONS = "publishOptions";
	
	/**
	 * The options string is stored in the request's ApplyDefinition property; null is passed on as
	 * it is.
	 */
	public static void SetPublishOptions_159
	(	EngineObject thisObj, String publishOptions )
	throws EngineRuntimeException
	{
		if (thisObj==null || !(thisObj instanceof PublishRequest)) {
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"publish request");
		}
		// write the publishOptions parameter's value to the corresponding property
		((PublishRequestImpl)thisObj).set_ApplyDefinition(publishOptions);
	}


	/**
	 * Creates a publish request in the document's own object store, with the document as input and
	 * the template set; no publication document is set here.
	 */
	public static PublishRequest Publish_160
	(	EngineObject thisObj, PublishTemplate publishTemplate,
			String publishOptions )
	throws EngineRuntimeException
	{
		if (thisObj==null || !(thisObj instanceof Document)) {
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"source document");
		}
		if (publishTemplate==null) {
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"publishTemplate");
		}
		
		ObjectStore os = ((RepositoryObject)thisObj).getObjectStore();
		PublishRequest pr = Factory.PublishRequest.createInstance(os);
		pr.set_InputDocument((Document)thisObj);
		pr.set_PublishTemplate(publishTemplate);
		pr.setPublishOptions(publishOptions);
		return pr;
	}


	/**
	 * Like Publish_160, but sets an existing publication document instead of a template.
	 */
	public static PublishRequest Republish_161
	(	EngineObject thisObj, Document publication,
			String publishOptions )
	throws EngineRuntimeException
	{
		if (thisObj==null || !(thisObj instanceof Document)) {
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"source document");
		}
		if (publication==null) {
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"publication");
		}
		
		ObjectStore os = ((RepositoryObject)thisObj).getObjectStore();
		PublishRequest pr = Factory.PublishRequest.createInstance(os);
		pr.set_InputDocument((Document)thisObj);
		pr.set_PublicationDocument(publication);
		pr.setPublishOptions(publishOptions);
		return pr;
	}


	/**
	 * Returns dependent publication, independent publication or not a publication, judged from
	 * PublicationInfo and OwnerDocument.
	 */
	public static PublicationStatus GetPublicationStatus_162
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		if (thisObj==null || !(thisObj instanceof Document)) {
			throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE,"document");
		}
		
		// fetch required properties
		((DocumentImpl)thisObj).fetchProperties(new String [] {
				"Id", 
				"OwnerDocument", 
				"PublicationInfo"
		 });
		// Read after fetchProperties, which here runs every time, even when the properties are
		// already held.
		IndependentObject ownerSource = ((DocumentImpl)thisObj).get_OwnerDocument();
		byte[] publicationInfo = ((DocumentImpl)thisObj).get_PublicationInfo();
		
		// if publication info == null or empty, document is not a publication
		if (publicationInfo!=null && publicationInfo.length>0) {
			// it is a publication! is it a dependent or independent publication?
			if (ownerSource != null) {
				return PublicationStatus.DOCUMENT_IS_DEPENDENT_PUBLICATION;
			}
			else {
				return PublicationStatus.DOCUMENT_IS_INDEPENDENT_PUBLICATION;
			}
		}
		
		// must not be a publication
		return PublicationStatus.DOCUMENT_IS_NOT_PUBLICATION;
	}

	public static void InstallAddOn_141
	(	ObjectStoreImpl osi, AddOn addOn )
	{
		// The action is queued on the object store, not on the add-on, and carries the add-on's
		// identity string from its reference.
		ObjectReferenceBase orb = (ObjectReferenceBase)addOn.getObjectReference();
		String addOnId = orb.getObjectIdentity();
		InstallAddOn iao = new InstallAddOn(addOnId);
		osi.addPendingAction(iao);
	}


	public static InputStream AccessImportDataStream_172
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		// Each of these three accessors only chooses the add-on property whose stream
		// accessAddOnStream returns.
		return accessAddOnStream(thisObj,"ImportData");
	}


	public static InputStream AccessPreImportScriptStream_164
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		return accessAddOnStream(thisObj,"PreImportScript");
	}


	public static InputStream AccessPostImportScriptStream_165
	(	EngineObject thisObj )
	throws EngineRuntimeException
	{
		return accessAddOnStream(thisObj,"PostImportScript");
	}


	/**
	 * Returns null for a non-AddOn object, and also when the property stays missing after a fetch.
	 * A ClientInputStream that is already in use is replaced by a fresh one only when the add-on's
	 * scope is a Domain; otherwise the result is null.
	 */
	private static InputStream accessAddOnStream(EngineObject thisObj,String propertyName)
	{
		InputStream iStream = null;
		if (thisObj instanceof AddOn)
		{
			AddOnImpl aoi = (AddOnImpl)thisObj;
			// The property is fetched only when missing, which is why presence is checked a second
			// time below.
			if (!thisObj.getProperties().isPropertyPresent(propertyName))
				aoi.fetchProperties(new String[] {propertyName});
			if (thisObj.getProperties().isPropertyPresent(propertyName))
			{
				PropertyContent content = (PropertyContent)thisObj.getProperties().get(propertyName);
				InputStream aStream = content.getInputStreamValue();
				if (aStream instanceof ClientInputStream)
				{
					ClientInputStream cistream = (ClientInputStream)aStream;
					if (!cistream.isInUse())
					{
						// we can use an existing stream if it does get passed to the app
						iStream = cistream;
						cistream.setInUse();
					}
					else if (aoi.getScope() instanceof Domain) {
						// if it is in use, then in order to avoid a conflict,
						// create a new one here to serve the new request
						PropertyFilter pf = new PropertyFilter();
						// The filter includes only the requested property, so the second fetch
						// brings back just that stream.
						pf.addIncludeProperty(0,null,null,propertyName,null);
						Domain domain = (Domain)aoi.getScope();
						// A fresh instance is fetched by the add-on's Id, so its stream is
						// separate from the one already in use.
						AddOn aoi2 = Factory.AddOn.fetchInstance(domain,aoi.get_Id(),pf);
						content = (PropertyContent)aoi2.getProperties().get(propertyName);
						aStream = content.getInputStreamValue();
						if (aStream instanceof ClientInputStream)
						{
							cistream = (ClientInputStream)aStream;
							iStream = cistream;
							cistream.setInUse();
						}
						else
						  iStream = aStream;
					}
				}
				else
				  iStream = aStream;
			}
		}
		return iStream;
	}


	public static void SetImportDataStream_171
	(	EngineObject thisObj, InputStream importData )
	throws EngineRuntimeException
	{
		// Each of these three setters only chooses the add-on property that setAddOnStream writes.
		setAddOnStream(thisObj,importData,"ImportData");
	}


	public static void SetPreImportScriptStream_167
	(	EngineObject thisObj, InputStream preImportScript )
	throws EngineRuntimeException
	{
		setAddOnStream(thisObj,preImportScript,"PreImportScript");
	}


	public static void SetPostImportScriptStream_168
	(	EngineObject thisObj,
			InputStream postImportScript )
	throws EngineRuntimeException
	{
		setAddOnStream(thisObj,postImportScript,"PostImportScript");
	}


	private static void setAddOnStream(EngineObject thisObj,InputStream stream,String propertyName)
	{
		// A non-AddOn object is ignored without error, and a null stream is not rejected here.
		if (thisObj instanceof AddOn)
		{
			PropertyContent content = null;
			if (thisObj.getProperties().isPropertyPresent(propertyName))
			{
				content = (PropertyContent)thisObj.getProperties().get(propertyName);
				content.setValue(stream);
			}
			else
				thisObj.getProperties().putValue(propertyName, stream);
		}
	}


	public static void TakeFederatedOwnership_169
	(	IndependentlyPersistableObjectImpl thisObj )
	{
		TakeFederatedOwnership pa = new TakeFederatedOwnership();
		// Only queues a TakeFederatedOwnership action; this method makes no server call.
		thisObj.addPendingAction(pa);
	}


	public static void ValidateContent_170
	(	StorageAreaImpl thisObj,
			IndependentlyPersistableObject contentObject,
			int contentElementIndex )
	{
		// Sends a single request, so only the first slot of the result is examined; a null array
		// or a null first entry means the content passed.
		ContentValidationRequest[] validationRequests = new ContentValidationRequest[]{new ContentValidationRequest(contentObject,contentElementIndex)};
		EngineRuntimeException [] ex = thisObj.validateContent(validationRequests);
		if (ex!=null && ex[0]!=null)
		  throw ex[0];
	}


	/**
	 * Collects the names that are not held locally, fetches them in one call, and throws
	 * API_PROPERTY_NOT_IN_CACHE naming the first one still missing. When every name is already
	 * present, no fetch is made.
	 */
	private static void fetchRequiredProperties(IndependentObject obj, String [] requiredProps)
	{
		String[] fetchProps = new String [requiredProps.length];
		// count is the number of filled slots; for {"IsReserved","Reservation"} with IsReserved
		// already present, only "Reservation" is collected and count is 1.
		int count = 0;
		for (int i = 0; i < requiredProps.length; i++)
		{
			if (!obj.getProperties().isPropertyPresent(requiredProps[i]))
			{
				// This property was not found.. So try getting from the server.
				// it is possible that CMC did not have this property, in this case
				// the fetch will fail. But there is nothing more we can do about it!
				fetchProps[count++] = requiredProps[i];
			}
		}
		if (count == 0)
			return;
		obj.fetchProperties(fetchProps);
		for (int i = 0; i < count; i++)
			if (!obj.getProperties().isPropertyPresent(fetchProps[i]))
				throw new EngineRuntimeException(ExceptionCode.API_PROPERTY_NOT_IN_CACHE, fetchProps[i]);
	}
	
	// Replace ' with '' to avoid failing query with vague message
	private static String escapeSQLQuerySpecialCharacter(String value){
	    // replaceAll takes a regex, but a single quote has no special meaning in one, so each
	    // quote is simply doubled.
	    value = value.replaceAll("'", "''");
	    return value;
	}
	
    /**
     * Rejects a name containing any of the nine characters / \ : * ? " < > |. An empty string
     * returns true, so callers must check the length themselves, as CreateSubFolder_65 does.
     */
    private static boolean isValidPathCharacters(String name){
        int size = name.length();
        for(int i=0;i<size;i++){
            char x = name.charAt(i);
            if( x=='/' || x=='\\' || x==':' || x=='*' || x=='?' || x=='"' || x=='<' || x=='>' || x=='|')
                return false;
        }
        return true;
        
    }

}
