/*
 * Resolves configuration values by name for the engine and its API clients. When the class loads,
 * several properties files are merged into one shared Properties table, with later files winning.
 * Each file is taken from user.dir, user.home or java.home, or else from the classpath. getValue
 * answers string lookups from a JVM system property first and then that table, and caches every
 * answer, misses included. The cache is changed by auto-refresh, setValue and clearCache, and the
 * typed getters parse its strings with a fallback default. The ConfigurationParameter methods read
 * a separate ConfigurationParameters object, built once under the client lock from the table plus
 * system properties.
 */
package com.fentanix.apiimpl.util;

import com.fentanix.api.constants.ConfigurationParameter;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.ConfigurationParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * All state and members are static. Methods that use the string cache and the auto-refresh state
 * synchronize on the class object. The ConfigurationParameter methods lock the client holder, and
 * initParameters also locks props, so the two halves use different monitors.
 */
public class ConfigValueLookup {
    /**
     * Every use below is guarded by a null check, so lookups and file loading still run when no
     * logger is returned. The static block logs through this field, which works because it is
     * initialized first in textual order.
     */
    private static final BaseLogger logger = BaseLogger.getBaseLogger(ConfigValueLookup.class, SubSystem.API);

    /**
     * Maps a key to the string getValue last resolved for it. A present key with a null value
     * records a miss, so an absent key is not looked up again. getCache creates it lazily,
     * refreshes drop entries one by one, and clearCache empties it.
     */
    private static HashMap cache = null;


    public static final String DEFAULT_ENGINE_URL = "Engine";
    
    /**
     * Each public String constant in this run is a property key, not a value. getConfiguredValues
     * finds them all by reflection, so a key declared here is reported whenever it is set as a
     * system property, even without the com.fentanix. prefix that the later scan requires.
     */
    public static final String RETRY_INTERVAL = "RetryInterval";
    public static final String MAXIMUM_RETRY = "MaximumRetry";
    public static final String DB_RETRY_INTERVAL = "DBRetryInterval";
    public static final String DB_MAXIMUM_RETRY = "DBMaximumRetry";
    public static final String LOCAL_ENGINE_PATH = "LocalEnginePath";
    public static final String REMOTE_ENGINE_PATH = "RemoteEnginePath";
    public static final String LOCAL_CONTENT_PATH = "LocalContentPath";
    public static final String REMOTE_CONTENT_PATH = "RemoteContentPath";
    public static final String LOCAL_CONTENT_AFFINITY_PATH = "LocalContentAffinityPath";
    public static final String REMOTE_CONTENT_AFFINITY_PATH = "RemoteContentAffinityPath";
    public static final String CHEETAH_BC_MODE = "CheetahBCMode";
    public static final String JAAS_CONFIGURATION_NAME = "JAASConfigurationName";
    public static final String JBOSS_JAAS_CONFIGURATION_NAME = "JBossJAASConfigurationName";
    public static final String EXPIRE_SESSION_INTERVAL = "ExpireSessionInterval";
    public static final String CMC_CD_BATCH_SIZE = "CmcCdBatchSize";
	public static final String CMC_USER_SPECIFIC = "FileNet.CMC.UserSpecific";
	
	public static final String FORCE_FORWARD_ONLY_RESULT = "ForceForwardOnlyResultSetType";	
    /**
     * Keys under the com.fentanix. prefix are also picked up by the system-property prefix scan in
     * getConfiguredValues. Such a key shows up there whether or not it is declared in this class.
     */
    public static final String USE_LOCAL_AUTHENTICATION = "com.fentanix.api.useLocalAuthentication";

    public static final String ACCESS_MANAGER_CACHE_SIZE = "com.fentanix.engine.accessManagerSize";    
    
    public static final String SERVER_INSTANCE_NAME = "com.fentanix.gcd.ServerInstanceName";
    public static final String VIRTUAL_SERVER_NAME = "com.fentanix.gcd.VirtualServerName"; 
    
    public static final String JDBC_DRIVER_INFO = "com.fentanix.gcd.jdbcdriverinfo";
    
	public static final String DDL_TRACING = "com.fentanix.db.ddlTracing";
	
    public static final String ZOS_LOB_SEQUENCE_NAME = "com.fentanix.db.zOSLOBSequenceName";
    
	public static final String ZOS_CREATE_LOB_TABLESPACES = "com.fentanix.db.zOSCreateLOBTablespaces";
	public static final String ZOS_ENABLE_DEFAULT_TABLESPACE = "com.fentanix.db.zOSEnableDefaultTablespace";
	
    public static final String DISABLE_PROVIDER_CACHE = "com.fentanix.engine.security.DisableProviderCache";
    public static final String SECURITY_TRACE_EXCESSIVE = "com.fentanix.engine.security.TraceExcessive";
    
    public static final String ENABLE_SHARED_PERSISTENCE = "com.fentanix.engine.EnableSharedPersistence";
    
    public static final String SHARED_PERSISTENCE_LENGTH_TRIGGER = "com.fentanix.engine.SharedPersistenceLengthTrigger";

    public static final String ENABLE_VERTICAL_SLICING = "com.fentanix.engine.EnableVerticalSlicing";

    public static final String VERTICAL_SLICING_COLUMN_TRIGGER = "com.fentanix.engine.VerticalSlicingColumnTrigger";
    
    public static final String TABLE_OVERFLOW_ROWLENGTH_TRIGGER = "com.fentanix.engine.TableOverflowRowlengthTrigger";
    
    public static final String TABLE_OVERFLOW_ROWLENGTH_PAD = "com.fentanix.engine.TableOverflowRowlengthPad";
    
    public static final String MAX_OVERFLOW_TABLES = "com.fentanix.engine.MaxOverflowTables";
        
    public static final String SKIP_UPDATE_ROW_LOCK = "com.fentanix.engine.SkipUpdateRowLock";

    public static final String NON_PAGED_QUERY_FASTN = "com.fentanix.engine.NonPagedQueryFastN";

    public static final String NON_PAGED_QUERY_OVERFLOW_FASTN = "com.fentanix.engine.NonPagedQueryOverflowFastN";

    public static final String DB2_LONGSTRING_LOWER_FUNC = "com.fentanix.engine.DB2LongStringLowerFunc";

    public static final String ENABLE_REPLICATION = "com.fentanix.replication.EnableReplication"; 
    public static final String ALLOW_NON_IS_REPL_GROUPS = "com.fentanix.replication.AllowNonISGroups";
    public static final String REPL_LEGACY_MOVE_CONTENT = "com.fentanix.replication.EnableLegacyMoveContentBehaviour"; 

    public static final String REPL_DISABLE_IS_BIDI = "com.fentanix.replication.DisableISBiDi"; 


    public static final String ENABLE_CIRCULAR = "com.fentanix.imex.EnableCircular";
    public static final String EXPORT_ST_ACE = "com.fentanix.imex.exportSecurityTemplateACEs";
    
    public static final String MDCACHE_LOAD_WAIT = "com.fentanix.engine.metadatacache.LoadWaitTime";

    public static final String MAX_UPGRADER_TASKS = "com.fentanix.engine.upgrade.MaxUpgraderTasks";

    public static final String AUTO_UPGRADE_DISABLED = "com.fentanix.engine.upgrade.AutoUpgradeDisabled";
       
    public static final String REPLICATION_UPGRADE_DISABLED = "com.fentanix.engine.upgrade.ReplicationUpgradeDisabled";

    public static final String UPGRADE_SPECIFIC_OBJECT_STORES = "com.fentanix.engine.upgrade.ObjectStores";
    
    public static final String USERS_CAN_USE_OBJECT_STORE = "com.fentanix.engine.upgrade.UsersCanUseObjectStore";
    
    public static final String TASKS_CAN_USE_OBJECT_STORE = "com.fentanix.engine.upgrade.TasksCanUseObjectStore";

    public static final String DEFAULT_LOCALE = "com.fentanix.engine.init.DefaultLocale";
    public static final String SILENCE_LOCALE_WARNINGS = 
        "com.fentanix.engine.init.SilenceLocaleWarnings";
    
    public static final String USER_UNIQUEID_ATTR_IS_BINARY = "com.fentanix.engine.security.userUniqueIdAttributeIsBinary"; 
    public static final String GROUP_UNIQUEID_ATTR_IS_BINARY = "com.fentanix.engine.security.groupUniqueIdAttributeIsBinary";

    public static final String ENABLE_SUBJECT_CACHE = "com.fentanix.engine.security.EnableSubjectCache";
    public static final String SUBJECT_CACHE_TTL_SECONDS = "com.fentanix.engine.security.SubjectCacheTTLSeconds";
	public static final String WSI_DEFAULT_NAMESPACE_PERMITTED = "WSIDefaultNamespacePermitted";
    public static final String WSI_TYPE_ATTRIBUTE_REQUIRED = "WSITypeAttributeRequired";

    public static final String WSI_NEEDS_WSIHEADER = "com.fentanix.authentication.wsi.needsWSIHeader";
    
    public static final String WSI_DESER_SPILL_CUTOVER = "FileNet.WSI.SpillCutover";
    public static final String WSI_DESER_BUFSIZE = "FileNet.WSI.DeserializationBufferSize";
    public static final String WSI_HTTP_CHUNK_SIZE = "FileNet.WSI.HttpChunkSize";
    public static final String WSI_HTTP_FAULT_RESPONSE_CODE = "FileNet.WSI.HttpFaultResponseCode";
    public static final String WSI_HTTP_SUCCESS_RESPONSE_CODE = "FileNet.WSI.HttpSuccessResponseCode";
    public static final String WSI_STAX_XML_OUTPUT_FACTORY = "FileNet.WSI.stax.XMLOutputFactory";
    public static final String WSI_STAX_XML_INPUT_FACTORY = "FileNet.WSI.stax.XMLInputFactory";
    public static final String WSI_ENABLE_DIME = "FileNet.WSI.EnableDIME";
    
    public static final String BUILD_VERSION = "BuildVersion";
    public static final String PRODUCT_VERSION = "ProductVersion";
    public static final String PRODUCT_NAME = "ProductName";

    public static final String TRACE_READER_CLASS = "TraceReaderClass";
    public static final String TRACE_OUTPUT_PROPERTIES = "TraceOutputProperties";
    
    public static final String TRACE_MAX_CHARS = "TraceMaxChars";
    public static final String TRACE_MAX_BYTES = "TraceMaxBytes";
    public static final String TRACE_BYTE_RADIX = "TraceByteRadix";

    public static final String SKIP_TLC = "skipTLC";
    
    public static final String MAX_ROLLING_FILE_SIZE="MaxRollingFileSize";
    
    public static final String MAX_ROLLING_FILE_BACKUPS = "MaxRollingFileBackups";
    public static final String LOG_ENCODING = "LogFileEncoding";
    public static final String MAX_MA_BUFFER_SIZE = "MaxMemoryAppenderBufferSize";

    static final public String CONTENT_EJB_MIN_POOL_SIZE = "com.fentanix.ejb.content.MinPoolSize";

    static final public String CONTENT_EJB_EXPIRY_INTERVAL = "com.fentanix.ejb.content.ExpiryInterval";

    static final public String CONTENT_EJB_ACTIVE_EXPIRY_TIME = "com.fentanix.ejb.content.ActiveExpiryTime";

    static final public String CONTENT_EJB_IDLE_EXPIRY_TIME = "com.fentanix.ejb.content.IdleExpiryTime";
    
    static final public String CONTENT_EJB_AGE_LIMIT = "com.fentanix.ejb.content.AgeLimit";
    
    static final public String CONTENT_EJB_ALLOW_UPLOAD_FAILOVER = "com.fentanix.ejb.content.AllowUploadFailoverAfterFirstChunk";

    static final public String CONTENT_EJB_IGNORE_SIZE_FOR_AFFINTY = "com.fentanix.ejb.content.IgnoreSizeForAffinity";

    
    static public final String CONTENT_STITCH_SEMAPHORE_COUNT = "Content.StitchSemaphoreCount";
    
    static public final String CONTENT_STITCH_SEMAPHORE_DELAY = "Content.StitchSemaphoreDelay";

    static public final String CONTENT_DELETE_DELAY_SECONDS = "Content.DeleteDelaySeconds";
    
    static public final String CONTENT_DB_RETRY_INSERT_ATTEMPTS = "Content.DbRetryInsertAttempts";
    static public final String CONTENT_DB_RETRY_STITCH_ATTEMPTS = "Content.DbRetryStitchAttempts";
    static public final String CONTENT_DB_RETRY_WAIT = "Content.DbRetryWaitMilliSec";

    static public final String CONTENT_EXISTS_RETRY_ATTEMPTS = "Content.ExistsRetryAttempts";
    static public final String CONTENT_EXISTS_RETRY_WAIT = "Content.ExistsRetryWait";
    static public final String CONTENT_RENAME_FILE_RETRY_WAIT = "Content.RenameFileRetryWait";
    
    static public final String CONTENT_RETRIEVE_RETRY_WAIT = "Content.RetrievalRetryWait";
    
    static public final String CONTENT_UPLOAD_DELETE_BATCH_SIZE = "Content.UploadDeleteBatchSize";
    static public final String CONTENT_UPLOAD_DELETE_WAIT_INTERVAL = "Content.UploadDeleteWaitIntervalMilliSec";
    static public final String CONTENT_UPLOAD_FILE_PER_CHUNK = "Content.UploadFilePerChunk";
    static public final String CONTENT_UPLOAD_STREAM_TTL = "Content.UploadStreamTTLMilliSec";
    static public final String CONTENT_UPLOAD_USE_DB_INPUT_STREAM = "Content.upload.useDBInputStream";
    static public final String CONTENT_DBSTREAM_INIT_WAIT = "Content.DbStreamInitWaitMilliSec";
    static public final String CONTENT_DBSTREAM_INIT_RETRIES = "Content.DbStreamInitRetries";
    static public final String CONTENT_DBSTREAM_USE_CHUNKS = "Content.DbStreamChunksEnabled";
    static public final String CONTENT_DBSTREAM_CHUNK_SIZE = "Content.DbStreamChunkSize";
    static public final String CONTENT_DBSTREAM_TO_FILE = "Content.DbStreamToFile";
    
    static public final String CONTENT_MAX_ELEMENTS_RETURNED_WITH_CONTENT = "Content.MaxElementsReturnedWithContent";
    
    static public final String CONTENT_STATE_CLEANUP_INTERVAL_SECONDS = "Content.StateCleanupIntervalSeconds";
    
    static public final String CONTENT_GET_CONTENT_STATE_IDLE_TTL = "Content.GetContentStateIdleTTLSeconds";
    
    static public final String CONTENT_PUT_CONTENT_STATE_IDLE_TTL = "Content.PutContentStateIdleTTLSeconds";
    
    static public final String CONTENT_RUN_GC_ON_FILE_RENAME_FAILURE = "Content.RunGcOnFileRenameFailure";
    
    static public final String CONTENT_UPLOAD_FD_SYNC_FOR_DB_ENABLED = "Content.upload.FdSyncForDBEnabled";
    /**
     * This boolean and the one below are not keys. The reflection pass in getConfiguredValues
     * reads only String-typed fields, so it skips both.
     */
    static public final boolean CONTENT_UPLOAD_FD_SYNC_FOR_DB_ENABLED_DEFAULT = false;

    static public final String CONTENT_UPLOAD_FD_SYNC_ENABLED = "Content.upload.FdSyncEnabled";
    static public final boolean CONTENT_UPLOAD_FD_SYNC_ENABLED_DEFAULT = true;

    static public final String CONTENT_STREAM_TTL = "Content.StreamTTLSeconds";
    
    static public final String CONTENT_STREAM_IDLE_TTL = "Content.StreamIdleTTLSeconds";
    
    static public final String CONTENT_STREAM_AFFINITY_UPLOAD_TTL_MULTIPLIER = "Content.StreamAffinityUploadTTLMultiplier";
    static public final String CONTENT_STREAM_AFFINITY_DOWNLOAD_TTL_MULTIPLIER = "Content.StreamAffinityDownloadTTLMultiplier";
    
    static public final String CONTENT_AUDIT_CONTENT_QUEUE_DELETE = "Content.AuditContentQueueDelete";
    
    static public final String CONTENT_COMMIT_UPDATE_BEFORE_SELECT = "Content.CommitUpdateBeforeSelect";
    
    static public final String CONTENT_DB_CONNECT_ERROR_SLEEP = "Content.DbConnectErrorSleep";
    
    static public final String CONTENT_DISPATCH_NO_WORK_MAX_WAIT = "Content.DispatchNoworkMaxWait";
    
    static public final String CONTENT_DISPATCHER_RESOLVES_BATCHES = "Content.DispatcherResolvesBatches";
    
    static public final String CONTENT_FX_DEV_BACKOFF_DURATION = "Content.FxdevBackoffDuration";
    
    static public final String CONTENT_TEMP_LEASE_EXPIRATION = "Content.TempLeaseExpiration";
    
    static public final String CONTENT_USE_ADVANCED_QUEUE_MGMT = "Content.UseAdvancedQueueManagement";

    static public final String CONTENT_CQ_STATEMENT_ISOLATION_LEVEL = "Content.ContentQueueStatementSerialization";
    
    static public final String CONTENT_CQ_ENABLE_MSSQL_NOLOCK = "Content.ContentQueueSQLNolockEnabled";
    
    static public final String CONTENT_CQ_ENABLE_DB2_NOLOCK = "Content.ContentQueueDB2NolockEnabled";
    
    static public final String CONTENT_CQ_ENABLE_DELETE_STMT_ISO = "Content.ContentQueueDeleteLockEnabled";
    static public final String CONTENT_CQ_ENABLE_AUXILIARY_STMT_ISO = "Content.ContentQueueAuxiliaryLockEnabled";
    static public final String CONTENT_CQ_INSTANCE_NAME = "Content.ContentQueueInstanceName";
    
    static public final String CONTENT_CQ_MSSQL_GLOBAL_LOCK_LITERAL = "Content.SQLGlobalLockLiteral";
    static public final String CONTENT_CQ_MSSQL_INSTANCE_LOCK_LITERAL = "Content.SQLInstanceLockLiteral";
    
    static public final String CONTENT_CQ_WORKERS_PULL_BATCHES = "Content.CQWorkersPullBatches";
    
    static public final String CONTENT_CONFIRM_DELETE_USING_SIGNATURE = "Content.ConfirmDeletedUsingSignature";
    
    static public final String CONTENT_CONFIRM_DELETE_FILES_PER_QUERY = "Content.ConfirmDeletedFilesPerQuery";

    static public final String CONTENT_DELAY_SECONDS_CLEANUP_BEFORE_DELETE = "Content.DelaySecondsCleanupBeforeDelete";
    
    static public final String CONTENT_FCP_POOL_IDLE_TIMEOUT = "Content.FcpPoolIdleTimeoutSeconds";
    static public final String CONTENT_FCP_POOL_PREF_SIZE = "Content.FcpPoolPreferredSize";
    static public final String CONTENT_FCP_POOL_MAX_IN_USE = "Content.FcpPoolMaxInUse";
    static public final String CONTENT_FCP_POOL_MAX_WAIT = "Content.FcpPoolMaxWaitSeconds";
    
    static public final String CONTENT_CENTERA_REGISTER_APPNAME = "Content.CenteraAppName";
    static public final String CONTENT_CENTERA_REGISTER_APPVERS = "Content.CenteraAppVers";
    static public final String CONTENT_CENTERA_ENABLE_BLOB_PURGE = "Content.CenteraEnableBlobPurge";
    static public final String CONTENT_CENTERA_CLUSTER_TIME_INTERVAL = "Content.CenteraClusterTimeInterval";
    
    static public final String CONTENT_HCP_PCH_TRACK_THREADS = "Content.HcpPCHTrackThreads";
    
    static public final String CONTENT_HCP_DISABLE_PCH = "Content.HcpDisablePCH";
    
    static public final String CONTENT_HCP_OUTPUT_STREAM_CHUNK_SIZE = "Content.HcpOutputStreamChunkSize";
    
    static public final String CONTENT_HCP_CONNECTION_TIMEOUT = "Content.HcpConnectionTimeout";
    
    static public final String CONTENT_HCP_READ_TIMEOUT = "Content.HcpReadTimeout";
    
    static public final String CONTENT_HCP_FIXED_LENGTH_STREAMING = "Content.HcpFixedLengthStreaming";
    
    static public final String CONTENT_HCP_DISABLE_CONNECTION_TEST_FILE = "Content.HcpDisableConnectionTestFile";
    
    static public final String CONTENT_HCP_ALLOW_AUTHN_COOKIE_TRACING = "Content.HcpAllowAuthorizationCookieTracing";
    
    static public final String CONTENT_HCP_ENABLE_CONTENT_LENGTH_HEADER = "Content.HcpEnableContentLengthHeader";
    
    static public final String CONTENT_HCP_READ_TIMEOUT_BUMP_PER_MB = "Content.HcpReadTimeoutBumpPerMb";
    static public final String CONTENT_HCP_CONNECTION_TIMEOUT_BUMP_PER_MB = "Content.HcpConnectionTimeoutBumpPerMb";
    
    static public final String CONTENT_HCP_DISABLE_REDIRECTS = "Content.HcpDisableRedirects";
    static public final String CONTENT_HCP_VALIDATE_HCP_HEADERS_ON_OK = "Content.HcpValidateHcpHeadersOnOK";
    
    static public final String CONTENT_HCP_MAX_ZERO_LENGTH_STREAM_READS = "Content.HcpMaxZeroLengthStreamReads";
    
    static public final String CONTENT_HCP_CONNECTION_CLOSE_GET = "Content.HcpConnectionCloseGET";
    
    static public final String CONTENT_HCP_CONNECTION_CLOSE_HEAD = "Content.HcpConnectionCloseHEAD";

    static public final String CONTENT_HCP_CONNECTION_CLOSE_PUT = "Content.HcpConnectionClosePUT";
    
    static public final String CONTENT_HCP_CONNECTION_CLOSE_DELETE = "Content.HcpConnectionCloseDELETE";
    
    static public final String CONTENT_HCP_DISABLE_2GB_SIZE_LIMIT = "Content.HcpDisable2GbSizeLimit";
    
    static public final String CONTENT_HCP_DELETION_ALLOWED_LITERAL = "Content.HcpDeletionAllowedLiteral";    
    static public final String CONTENT_HCP_DELETION_PROHIBITED_LITERAL = "Content.HcpDeletionProhibitedLiteral";
    static public final String CONTENT_HCP_INITIAL_UNSPECIFIED_LITERAL = "Content.HcpInitialUnspecifiedLiteral";
    
    static public final String CONTENT_HCP_PREVENT_DEVICE_INDEXING = "Content.HcpPreventDeviceIndexing";
    
    static public final String CONTENT_IS_BACKOFF_ENABLED = "Content.ISBackoffEnabled";
    static public final String CONTENT_IS_SSI_CSM_POLLING_INTERVALS = "Content.ssi.CSMPollingIntervals";
    static public final String CONTENT_IICE_DELETE_PASS_THRU_ENABLED = "Content.IICEDeletePassThruEnabled";
    static public final String CONTENT_IICE_SESSION_POOL_ENABLED = "Content.IICESessionPoolEnabled";
    static public final String CONTENT_IICE_REMOTE_SESSION_POOL_ENABLED = "Content.IICERemoteSessionPoolEnabled";
    static public final String CONTENT_IICE_MAX_DELETE_RETRIES = "Content.IICEMaxDeleteRetries";
    
    static public final String CONTENT_CMOD_WRITE_SEGMENTS_TO_FILE = "Content.CMODWriteSegmentsToFile";
    static public final String CONTENT_CMOD_WRITE_TO_FILE_LIMIT = "Content.CMODWriteToFileLimit";
    static public final String CONTENT_CMOD_SEGMENT_FILE_RETRY_ATTEMPTS = "Content.CMODSegmentFileRetryAttempts";
    static public final String CONTENT_CMOD_SEGMENT_FILE_RETRY_SLEEP = "Content.CMODSegmentFileSleepDuration";
    static public final String CONTENT_CMOD_SEEK_BUFFER_SIZE = "Content.CMODSeekBufferSize";
    
    static public final String CONTENT_CMOD_APPLET_DIRECTORY = "Content.CMODAppletDirectory";
    static public final String CONTENT_CMOD_TRACE_DIRECTORY = "Content.CMODTraceDirectory";
    static public final String CONTENT_CMOD_DISABLE_TESTPHASE_LOCKDOWN = "Content.CMODDisableTestPhaseLockdown";
    static public final String CONTENT_CMOD_ENABLE_ODFOLDER_CACHE = "Content.CMODEnableODFolderCache";
        
    static public final String CONTENT_TSM_TSMJAVAAPI_VERSION = "Content.TsmJavaApi";
    
    static public final String CONTENT_TSM_CLOSE_AFTER_RETRIEVAL = "Content.TsmCloseAfterRetrieval";
    
    static public final String CONTENT_TSM_MGMTCLASSCACHE_MAX_ENTRIES = "Content.TsmMgmtClassCacheMaxEntries";
    
    static public final String CONTENT_TSM_MGMTCLASSCACHE_TTL_SECONDS = "Content.TsmMgmtClassCacheTTLSeconds";
    
    static public final String CONTENT_TSM_LOG_FILES_DIRECTORY = "Content.TsmLogFilesDirectory";
    
    static public final String CONTENT_TSM_RETENTION_DELETE_GRACE_PERIOD = "Content.TsmRetentionDeleteGracePeriod";
    
    static public final String CONTENT_TSM_PCH_TRACK_THREADS = "Content.TsmPCHTrackThreads";
    
    static public final String CONTENT_TSM_DISABLE_PCH = "Content.TsmDisablePCH";
    
    static public final String CONTENT_TSM_REGEN_OPTION_FILES = "Content.TsmRegenerateOptionFiles";
    static public final String CONTENT_TSM_MAX_TAPE_READERS = "Content.TsmMaxTapeReaders";
    
    static public final String CONTENT_TSM_USE_INTERNAL_MOUNT_WAIT = "Content.TsmUseInternalMountWait";
    static public final String CONTENT_TSM_DONT_CLOSE_AFTER_TAPE_READ = "Content.TsmDontCloseAfterTapeRead";
    
    static public final String CONTENT_TSM_SEEK_BUFFER_SIZE = "Content.TsmSeekBufferSize";
    
    static public final String CONTENT_TSM_USE_MOUNT_WAIT = "Content.TsmUseMountWait";
    
    public static final String CONTENT_CFS_FED_DATABASE_JNDINAME = "Content.CFS.JNDINAME";
     public static final String CONTENT_CFS_FED_DATABASE_JNDINAMEXA = "Content.CFS.JNDINAMEXA";
    public static final String CONTENT_CFS_WORKERS_PULL_BATCHES = "Content.CFS.WorkersPullBatches";
    public static final String CONTENT_CFS_AGENT_WAIT_INTERVAL = "Content.CFS.ImportAgentWaitInterval";
    public static final String CONTENT_CACHE_TIME_CONSIDER_ABANDONED_NO_ACTIVITY = "Content.CacheNoActivityTime";
    public static final String CONTENT_CACHE_WAIT_FOR_MORE_PROGRESS = "Content.CacheWaitForMoreProgress";
    public static final String CONTENT_CACHE_TRANSFER_SIZE = "Content.CacheTransferSize";
    public static final String CONTENT_CACHE_INBOUND_MOVER_TASKS = "Content.CacheInboundMoverTasks";
    public static final String CONTENT_CACHE_INBOUND_MOVER_RESCHEDULE_DELAY = "Content.CacheInboundMoverRescheduleDelay";
    public static final String CONTENT_CACHE_INBOUND_MOVER_CONFIG_CHECK_INTERVAL = "Content.CacheInboundMoverConfigCheckInterval";
    public static final String CONTENT_CACHE_INBOUND_MOVER_MAX_ATTEMPTS = "Content.CacheInboundMoverMaxAttempts";
    public static final String CONTENT_CACHE_GLOBAL_OPERATIONS_PERIOD = "Content.CacheGlobalOperationsPeriod";
    public static final String CONTENT_CACHE_SWEEP_PERIOD = "com.fentanix.engine.ContentCacheSweepPeriod";
    public static final String CONTENT_CACHE_CLEAR_DELAY = "com.fentanix.engine.ClearContentCacheDelay";
    public static final String CONTENT_CACHE_CONSIDER_OLD_TIME = "com.fentanix.engine.ContentCacheConsiderOldTime";
    
    public static final String CONTENT_CACHE_INVALID_ELEMENT_TASKS = "Content.CacheInvalidElementTasks";
    public static final String CONTENT_CACHE_INVALID_HANDLER_RESCHEDULE_DELAY = "Content.CacheInvalidHandlerRescheduleDelay";
    public static final String CONTENT_CACHE_INVALID_HANDLER_ERROR_RESCHEDULE_DELAY = "Content.CacheInvalidHandlerErrorRescheduleDelay";
    public static final String CONTENT_CACHE_INVALID_HANDLER_CONFIG_CHECK_INTERVAL = "Content.CacheInvalidHandlerConfigCheckInterval";
    public static final String CONTENT_CACHE_INVALID_HANDLER_MAX_ATTEMPTS = "Content.CacheInvalidHandlerMaxAttempts";
    public static final String CONTENT_CACHE_INVALID_HANDLER_MAX_ERROR_RETRYS = "Content.CacheInvalidHandlerMaxErrorRetries";
    
    public static final String CONTENT_CACHE_ABANDON_CLEANUP_AGE_SECONDS = "Content.CacheAbandonCleanupAgeSeconds";
    public static final String CONTENT_CACHE_ABANDON_POLL_PERIOD_SECONDS = "Content.CacheAbandonPollPeriodSeconds";
    public static final String CONTENT_CACHE_ABANDON_MUST_BE_UNCHANGED = "Content.CacheAbandonMustBeUnchanged";
    
    
    public static final String CONTENT_CACHE_MONITOR_RESCHEDULE_PERIOD = "Content.CacheMonitorTaskPeriod";
    
  
    public static final String CONTENT_CACHE_MONITOR_DIFFERENT_SITE_COUNTER_UPDATE_INTERVAL = "Content.CacheMonitorDifferentSiteCounterUpdateInterval";
    
    public static final String CONTENT_CACHE_PHYSAREA_GLOBAL_CONTROL_TTL = "Content.CacheGlobalControlFileTTL";
    
    public static final String CONTENT_CACHE_POPULATION_ABANDON_FILE_AGE = "Content.CachePopulationAbandonFileAge";
    
    public static final String CONTENT_CACHE_BUDDY_FILE_UPDATE_SIZE_INTERVAL = "Content.CacheBuddyFileUpateSizeInterval";
    public static final String CONTENT_CACHE_MAX_BKG_READ_BUFFER_SIZE = "Content.CacheSourceBkgReaderMaxBufferSizeK";
    public static final String CONTENT_CACHE_MAX_BKG_READ_BUFFERS = "Content.CacheSourceBkgReaderMaxBuffers";
    public static final String CONTENT_CACHE_MAX_PER_BUFFER_PORTION_TIME = "Content.CacheSourceMaxPerBufferPortionTime";
    public static final String CONTENT_CACHE_MAX_PER_BUFFER_PORTION_SIZEK = "Content.CacheSourceMaxPerBufferPortionSizeK";
    
    public static final String CBR_BROKER_CACHE_REFRESH_SECONDS = "com.fentanix.cbr.brokerCacheRefreshSeconds";
    public static final String CBR_BROKER_CACHE_REFRESH_SECONDS_ON_ERROR = "com.fentanix.cbr.brokerCacheRefreshSecondsOnError";
    
    
    public static final String CBR_VERITY_RANK_CHANGE = "CBR.RankConsistency";
    
    public static final String RETENTION_MAX_CLOCK_SKEW_SECONDS = "Retention.MaximumClockSkewSeconds";
    public static final String RETENTION_WARN_COMPATIBIITY_MODE = "Retention.WarnCompatibilityMode";
    
    public static final String CBR_NONCE_CACHE_MAX_CAPACITY = "CBR.NonceCacheMaxCapacity";
    public static final String CBR_NONCE_CACHE_INITIAL_CAPACITY = "CBR.NonceCacheInitialCapacity";
    public static final String CBR_NONCE_CACHE_TIME_TO_LIVE_SECONDS = "CBR.NonceCacheTimeToLiveSeconds";
    
    public static final String CBR_TIMESTAMP_MAX_PRE_SKEW_SECONDS = "CBR.TimestampMaxPreSkewSeconds";
    public static final String CBR_TIMESTAMP_MAX_POST_SKEW_SECONDS = "CBR.TimestampMaxPostSkewSeconds";
    
    static final public String TEXT_SEARCH_THREAD_ENABLE = "TextSearchThreadEnable";
    static final public String TEXT_SEARCH_THREAD_ROWLIMIT = "TextSearchThreadRowLimit";
    static final public String TEXT_SEARCH_THREAD_INDEXES = "TextSearchThreadIndexCount";
    static final public String TEXT_SEARCH_MAX_ROWLIMIT = "TextSearchMaxRowLimit";
    
    public static final String CBR_TS_SERVER_UNAVAILABLE_RETRY_INTERVAL = "CBR.TS.UnavailableRetryInterval";
    public static final String CBR_TS_SERVER_AVAILABLE_PING_INTERVAL = "CBR.TS.AvailablePingInterval";
    public static final String CBR_TS_LEASE_EXPIRY_TIME_INTERVAL = "CBR.TS.LeaseExpiryTimeInterval";
    public static final String CBR_TS_SERVER_DETECT_OVERLOAD_RATIO = "CBR.TS.ServerDetectOverloadRatio";
    public static final String CBR_TS_QUERY_POOL_SIZE = "CBR.TS.QueryPoolSize";
    public static final String CBR_TS_COLLECTION_POOL_SIZE = "CBR.TS.CollectionPoolSize";
    public static final String CBR_TS_TSS_POOL_SIZE = "CBR.TS.TSSPoolSize";
    public static final String CBR_TS_CACHE_TTL = "CBR.TS.CacheTTLSeconds";
    public static final String CBR_TS_REISSUE_IDX_BATCH_SIZE = "CBR.TS.ReissueIndexBatchSize";
    public static final String CBR_TS_REISSUE_IDX_SELECT_SIZE = "CBR.TS.ReissueIndexSelectSize";
    
    public static final String CBR_CONTENT_FETCH_SERVER_URL_OVERRIDE = "CBR.IdxContentFetchServerURL";
    
    /**
     * These three standard JVM properties name the directories searched, in this order, for
     * properties files. getConfiguredValues leaves them out of its report.
     */
    public static final String USER_DIR = "user.dir";
    public static final String USER_HOME = "user.home";
    public static final String JAVA_HOME = "java.home";
    /**
     * Both keys are read at class load and again from each refreshed file. The interval is given
     * in seconds and is multiplied by 1000 before use.
     */
    public static final String CONFIG_AUTO_REFRESH_ENABLED = "Config.AutoRefreshEnabled";
    public static final String CONFIG_AUTO_REFRESH_INTERVAL = "Config.AutoRefreshIntervalSeconds";

    public static final String FCLM_STACKING_HELPER_STANZA = "FCLMStackingHelperStanza";
    
    public static final String MAX_CONTAINMENT_NAME_PARENTHESIZED_VALUE = "com.fentanix.engine.MaxContainmentParenthesizeValue";

    public static final String LOGGER_REFRESH_INTERVAL = "com.fentanix.engine.LoggerRefreshInterval";
    
    public static final String SKIP_USAGECOUNTING = "com.fentanix.engine.SkipUsageCounting";
    
    
    /**
     * Resolves the key through getValue, so system properties, the cache and auto-refresh all
     * apply. An absent key or unparsable text yields defaultValue: "42" gives 42, while "4.2", ""
     * or " 42" with a leading space throw NumberFormatException and give the default.
     */
    public static int getValueAsInt(String name, int defaultValue) {
        String v = getValue(name, null);
        if (v == null)
            return defaultValue;
        // ret starts at the default, so a parse failure swallowed by the empty catch leaves the
        // default in place.
        int ret = defaultValue;
        try {
            ret = (new Integer(v)).intValue();
        } catch (NumberFormatException nfe) {
        }
        return ret;
    }
    

    /**
     * Same lookup as getValueAsInt but with Long.parseLong, so "3000000000" gives 3000000000L,
     * beyond int range. An absent key or text that fails to parse returns defaultValue.
     */
    public static long getValueAsLong(String name, long defaultValue) {
        String value = getValue(name, null);
        if (value == null) return defaultValue;

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }
    
    
    /**
     * Same lookup with Float.parseFloat. "0.75" gives 0.75f, while "abc" or an absent key returns
     * defaultValue.
     */
    public static float getValueAsFloat(String name, float defaultValue) {
        String value = getValue(name, null);
        if (value == null) return defaultValue;

        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }

    }

    /**
     * Accepts only true or false, case-insensitively, after trimming. " TRUE " gives true, while
     * "yes", "1" or an absent key give defaultValue rather than false.
     */
    public static boolean getValueAsBoolean(String name, boolean defaultValue) {
        String value = getValue(name, null);
        if (value == null) return defaultValue;
        value = value.trim();
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        return defaultValue;
    }

    
    
    /**
     * Creates the cache on the first call. The method takes no lock itself; every caller in this
     * class reaches it from a synchronized method or from the static initializer.
     */
    public static HashMap getCache() {
        if (cache == null) {
            cache = new HashMap();
        }
        return cache;
    }
    
    /**
     * Returns a shallow copy taken under the class lock, so a caller can iterate it while other
     * threads keep changing the live cache. Null entries that record misses are copied too.
     */
    public static synchronized HashMap getCachedValues() {
        return (HashMap) getCache().clone();
    }
    
    
    
    /**
     * Resolution order: an auto-refresh check if one is due, then the cache, then lookupValue,
     * which prefers a JVM system property over the merged file table. Hits and misses are both
     * cached, so a system property set after a key's first lookup is not seen until that key
     * leaves the cache. Example: getValue("X", "d") with X set nowhere caches X as null and
     * returns "d"; each later call returns its own default straight from the cache.
     */
    public static synchronized String getValue(String name, String defaultValue) {

        // The check runs at most once per interval and only on lookups, so a changed file is
        // noticed only when some getValue call arrives after the interval has passed. Example:
        // with a 60 s interval, a call 61000 ms after the last check records the new time and
        // reloads.
        if (autoRefresh) {
            long curTime = System.currentTimeMillis();
            if ((curTime - lastAutoRefreshCheck) > autoRefreshInterval) {
                lastAutoRefreshCheck = curTime;
                refreshConfig();
            }

        }
        // containsKey is needed rather than a null test on get, because a cached null means the
        // key was already looked up and found nowhere. For such a key the caller's default is
        // returned.
        if (getCache().containsKey(name)) {
            String v = (String) getCache().get(name);
            if (v != null)
                return v;
            return defaultValue;
        }

        // The result is cached even when it is null. In that case the trace message reports the
        // default the caller will receive.
        String v = lookupValue(name);
        getCache().put(name, v);
        

        if (logger != null && logger.isSummaryTraceEnabled()) {
                logger.traceSummary("Configuration for:" + name +
                    " value:" + ((v != null) ? v : defaultValue) + " applied");
          }

        if (v != null)
            return v;
        return defaultValue;
    }

    /**
     * Ignores a null key or value. The table takes the value only if the key is not already there,
     * but the cache always takes it, so the new value wins until its cache entry is dropped.
     * Example: with A=1 from a file, setValue("A", "2") makes getValue return 2, and after
     * clearCache it returns 1 again. A key absent from the files keeps the set value after
     * clearCache unless a system property of that name exists.
     */
    public static synchronized void setValue(String key, String value) {
        if (key != null && value != null) {
            if (props.getProperty(key) == null) {
                props.setProperty(key, value);
            }
            getCache().put(key, value);
        }
    }

    /**
     * Empties the cache so the next getValue for each key rereads system properties and the table.
     * The table itself is left as it is.
     */
    public static synchronized void clearCache() {
        getCache().clear();
    }

    /**
     * Builds a report of effective settings from four sources, each overwriting the last. They are
     * a copy of the merged table, system properties named by this class's String constants,
     * non-null cached answers, and every system property starting with com.fentanix.. Example: a
     * key with 5 in a file, 6 as a system property and 7 cached via setValue reports 7. If that
     * key also has the com.fentanix. prefix, the system property value 6 wins at the last step.
     */
    public static Map getConfiguredValues() {
        Map configuredValuesMap = (Map) props.clone();
        
        // getFields returns only public fields, so private members such as the default interval
        // are never treated as key names.
        Field[] fields = ConfigValueLookup.class.getFields();
        for (int idx = 0; idx < fields.length; idx++) {
        	// The type filter skips public fields that are not Strings, such as the two boolean
        	// defaults. A reflective read failure leaves propertyName null, and that field is
        	// skipped.
        	if (String.class.equals(fields[idx].getType())) {
            	String propertyName = null;
            	try {
            		propertyName = (String) fields[idx].get(null);
            	}
            	catch (IllegalArgumentException e) {
            	}
            	catch (IllegalAccessException e) {
            	}
            	
            	if (null != propertyName) {
                	// The directory-name keys are excluded so the report holds configuration
                	// rather than JVM environment paths.
                	if (!propertyName.equals(USER_DIR) && 
                			!propertyName.equals(USER_HOME) &&
                			!propertyName.equals(JAVA_HOME)) {
                		String propertyValue = getPrivilegedProperty(propertyName);
                		if (null != propertyValue) {
                    		configuredValuesMap.put(propertyName, propertyValue);
                		}
                	}
            	}
        	}
        }
        
        // Cached misses are stored as null and skipped here, so a key that was looked up but never
        // found does not appear in the report.
        HashMap cachedValues = getCachedValues();
        Iterator properties = cachedValues.keySet().iterator();
        while (properties.hasNext()) {
			String propertyName = (String) properties.next();
			if (cachedValues.get(propertyName) != null) {
				configuredValuesMap.put(propertyName, cachedValues.get(propertyName));
			}
		}
        
        // If reading system properties is denied, sysProps is null, properties stays null and the
        // prefix scan is skipped.
        Properties sysProps = getPrivilegedProperties();
        properties = null;
        if (sysProps != null)
            properties = sysProps.keySet().iterator();
        while (properties != null && properties.hasNext()) {
			String propertyName = (String) properties.next();
			// Each value is fetched again by name rather than taken from sysProps. A name whose
			// value comes back null, for example because it was removed in between, is left out.
			if (propertyName.startsWith("com.fentanix.")) {
		    		String propertyValue = getPrivilegedProperty(propertyName);
		    		if (null != propertyValue) {
		        		configuredValuesMap.put(propertyName, propertyValue);
		    		}
			}
		}
        
        return configuredValuesMap;
    }

    

    /**
     * Bypasses the cache. Each call reads the system property and then the merged table afresh,
     * and stores nothing.
     */
    public static String lookupValue(String name) {
        return lookupValue(props, name);
    }

    
    /**
     * The merged table of all loaded files. Later merges and refreshes overwrite keys but never
     * remove one, so a key deleted from a refreshed file keeps its old value here.
     */
    private static final Properties props = new Properties();
    
    /**
     * Off unless the startup file settings or enableAutoRefresh turn it on. refreshConfig can turn
     * it off again from a refreshed file.
     */
    private static boolean autoRefresh = false;
        
    /**
     * 300 seconds, which becomes 300000 ms once multiplied.
     */
    private final static int DEFAULT_AUTO_REFRESH_SEC = 300;
    
    /**
     * Milliseconds, compared in getValue against the difference of two System.currentTimeMillis
     * values.
     */
    private static long autoRefreshInterval = (DEFAULT_AUTO_REFRESH_SEC*1000);
    
    /**
     * Starts at class load time, so the first refresh can only happen once a full interval has
     * passed after startup.
     */
    private static long lastAutoRefreshCheck = System.currentTimeMillis();
    
    /**
     * Keyed by basename rather than full path, so whichever directory supplies the file, its time
     * is compared with the last one recorded under that name. The map starts empty, so the first
     * refresh of each file reloads it even if it is unchanged since startup.
     */
    private static Map lastAutoRefresh = new HashMap(); // file name -> last modified time loaded

    /**
     * Basenames to recheck on each refresh, in insertion order. Duplicates are kept; a repeated
     * name finds its timestamp unchanged on the second pass and loads nothing.
     */
    private static List autoRefreshConfigFiles = new LinkedList();
    


    static {
    	
        // These lookups only feed the startup log line. A missing or denied directory property
        // appears there as <unknown>.
        String userDir = getPrivilegedProperty(USER_DIR);
        String userHome = getPrivilegedProperty(USER_HOME);
        String javaHome = getPrivilegedProperty(JAVA_HOME);
        if (userDir == null) userDir = "<unknown>";
        if (userHome == null) userHome = "<unknown>"; 
        if (javaHome == null) javaHome = "<unknown>";
        if (logger != null) logger.info("Configuration property file search order:\n    "+USER_DIR+" = "+userDir+"\n    "+USER_HOME+" = "+userHome+"\n    "+JAVA_HOME+" = "+javaHome);
        
        // Merge order sets precedence: each putAll overwrites keys from earlier files, so a key in
        // CEMPBoot.properties beats the same key in Engine.properties. Each basename is loaded
        // from a single location and never merged across directories.
        mergeProperties("Engine.properties");
        mergeProperties("FileNet.properties");
        
        // Passing this class as the loading class only adds a class-relative resource lookup after
        // the class loader lookup fails. Files in the search directories still take priority.
        mergeProperties("FileNetBuild.properties", ConfigValueLookup.class);
        mergeProperties("CEMPBoot.properties");

        // Reading these keys through getValue caches them as a side effect. autoRefresh is still
        // false at this point, so no refresh can be triggered from inside the initializer.
        autoRefresh = getValueAsBoolean(CONFIG_AUTO_REFRESH_ENABLED, false);
        if (autoRefresh) {
            int autoRefreshIntervalSeconds =
              getValueAsInt(CONFIG_AUTO_REFRESH_INTERVAL, 
                DEFAULT_AUTO_REFRESH_SEC);
            // Seconds are converted with int multiplication, so 60 becomes 60000 ms. Only
            // FileNet.properties is registered for rechecking here, although four files were
            // merged.
            autoRefreshInterval = autoRefreshIntervalSeconds*1000;
            autoRefreshConfigFiles.add("FileNet.properties");
        }
    }
    
    /**
     * Loads one file with no loading class, so the only fallback is this class's class loader, and
     * adds its entries over the table. A missing or unreadable file adds nothing.
     */
    private static void mergeProperties(String basename) {
     
        props.putAll(loadProperties(basename, null));
    }

    /**
     * Public variant that lets other code merge another file later. Its keys overwrite the table
     * but not values already cached, and getValue keeps returning those until clearCache or a
     * refresh removes them.
     */
    public static void mergeProperties(String basename, Class loadingClass) {
 
      props.putAll(loadProperties(basename, loadingClass));
    }

    /**
     * refreshInterval is used as milliseconds, unlike the configuration key, which is in seconds.
     * The file is appended to the refresh list. A refreshed file lacking the interval key resets
     * the interval to 300000 ms, and one setting the enable key to false turns refreshing off
     * again.
     */
    public static synchronized void enableAutoRefresh(String configFile, int refreshInterval) {
        autoRefresh = true;
        autoRefreshInterval = refreshInterval;
        autoRefreshConfigFiles.add(configFile);
    }

    // Uses the first readable file in user.dir, user.home, java.home; otherwise falls back to the classpath.
    private static Properties loadProperties(String basename, Class loadingClass) {

        // Returns an empty Properties object when nothing is found, so callers never receive null.
        // On any Throwable it logs and returns whatever was loaded before the failure.
        Properties properties = new Properties();

        try {
            String userDir = getPrivilegedProperty(USER_DIR);
            String userHome = getPrivilegedProperty(USER_HOME);
            String javaHome = getPrivilegedProperty(JAVA_HOME);
            // Each candidate is the basename resolved inside one directory. A directory whose
            // system property is missing or denied drops out of the search.
            File curdir = (userDir == null)?null:new File(userDir, basename);        
            File homedir = (userHome == null)?null:new File(userHome, basename);        
            File javadir = (javaHome == null)?null:new File(javaHome, basename);        

        
            // Only the first readable candidate is used. If that file then cannot be opened, the
            // stream helper returns null and nothing is loaded; later directories and the
            // classpath are not tried.
            if ((curdir != null) && getPrivilegedCanRead(curdir)) {
                FileInputStream curdirFIS = getPrivilegedFIS(curdir);
                if (curdirFIS != null) {
                    if (logger != null) logger.info("Loading configuration file: " + curdir);
                    properties.load(curdirFIS);
                    curdirFIS.close();
                }
            } else if ((homedir != null) && getPrivilegedCanRead(homedir)) {
                FileInputStream homedirFIS = getPrivilegedFIS(homedir);
                if (homedirFIS != null) {
                    if (logger != null) logger.info("Loading configuration file: " + homedir);
                    properties.load(homedirFIS);
                    homedirFIS.close();
                }
            } else if ((javadir != null) && getPrivilegedCanRead(javadir)) {
                FileInputStream javadirFIS = getPrivilegedFIS(javadir);
                if (javadirFIS != null) {
                    if (logger != null) logger.info("Loading configuration file: " + javadir);
                    properties.load(javadirFIS);
                    javadirFIS.close();
                }
            } else {
                
                // The class loader looks the name up from the root of the classpath. Only when it
                // finds nothing is the loading class asked, and it resolves a plain name relative
                // to that class's package.
                InputStream is = ConfigValueLookup.class.getClassLoader().getResourceAsStream(basename);

                if(is == null && loadingClass != null){
                    is = loadingClass.getResourceAsStream(basename);
                }
                if (is != null) {
                    if (logger != null) logger.info("Loading configuration resource: " + basename);
                    properties.load(is);
                    is.close();
                }
        
            }
        } catch (Throwable t) {
            // When a loading class is given, its name is appended to the log message to tell apart
            // failures of the same basename.
            String  classname = (loadingClass == null)?"":" ("+loadingClass.getName()+")";
            if (logger != null) logger.error("Error reading properties file: " + basename+classname, t);
        }
        return properties;
    }

    /**
     * Returns a fresh Properties only when the file is found in one of the three directories and
     * its modification time is later than the recorded one; otherwise it returns null. A file that
     * exists only on the classpath is never found here, so it is never refreshed.
     */
    private static Properties refreshProperties(String basename) {
        Properties properties = null;

        try {

            File propertyFile = null;

            String userDir = getPrivilegedProperty(USER_DIR);
            String userHome = getPrivilegedProperty(USER_HOME);
            String javaHome = getPrivilegedProperty(JAVA_HOME);
            File curdir = (userDir == null) ? null : new File(userDir, basename);
            File homedir = (userHome == null) ? null : new File(userHome, basename);
            File javadir =(javaHome == null) ? null : new File(javaHome, basename);
            
            // Same directory order as loadProperties, but only readability decides here; the file
            // is not opened yet.
            if ((curdir != null) && getPrivilegedCanRead(curdir)) {
                propertyFile = curdir;
            } else if ((homedir != null) && getPrivilegedCanRead(homedir)) {
                propertyFile = homedir;
            } else if ((javadir != null) && getPrivilegedCanRead(javadir)) {
                propertyFile = javadir;
            }

            // The time is recorded before reading, so if the read fails, that version is not
            // retried until the file changes again. Example: with 1000 recorded and the file still
            // at 1000, nothing is read; if the file is now at 2000, it is read and 2000 is
            // recorded.
            if (null != propertyFile) {
               long lastModifiedTime = propertyFile.lastModified();
               Long lastRefresh = (Long) lastAutoRefresh.get(basename);
               if (lastRefresh == null || lastModifiedTime > lastRefresh) {
                   lastAutoRefresh.put(basename, lastModifiedTime);                    
                   // The absolute path is used only for the log message. If getting it is denied,
                   // the relative path is used instead.
                   String filePath = getPrivilegedAbsolutePath(propertyFile);
                   if (filePath == null) filePath = propertyFile.getPath();
                   FileInputStream propertyFileFIS = getPrivilegedFIS(propertyFile);
                   if (propertyFileFIS != null) {
                       if (logger != null) logger.info("Re-Loading configuration file: " + filePath);
                       properties = new Properties();
                       properties.load(propertyFileFIS);
                       propertyFileFIS.close();
                       
                   }
               }
            }

        } catch (Throwable t) {
            if (logger != null) logger.error("Error reading properties file: " + basename, t);
            properties = null;
        }
        return properties;
    }

    /**
     * Runs from getValue with the class lock already held; as a synchronized method it takes the
     * same lock again, which Java allows reentrantly. For each changed file it updates the refresh
     * settings, drops that file's keys from the cache and merges its values into the table. The
     * next getValue for those keys then sees the new values.
     */
    private static synchronized void refreshConfig() {
        Iterator<String> iter = autoRefreshConfigFiles.iterator();
        while (iter.hasNext()) {
            String configFile = iter.next();
            Properties refreshedProps =
                refreshProperties(configFile);

            if (null != refreshedProps) {

                // Boolean.valueOf treats anything other than true, ignoring case, as false, so a
                // value such as yes turns refreshing off. Returning here skips the rest of the
                // list and the key merge for this file. getValue then stops checking until
                // enableAutoRefresh is called.
                String configProp = refreshedProps.getProperty(CONFIG_AUTO_REFRESH_ENABLED);
                if (null != configProp) autoRefresh = Boolean.valueOf(configProp).booleanValue();
                if (false == autoRefresh) return;

                configProp = refreshedProps.getProperty(CONFIG_AUTO_REFRESH_INTERVAL);
                // The interval is reset on every reload. A valid number of seconds is applied,
                // while an invalid or missing value falls back to 300000 ms, replacing any
                // interval set through enableAutoRefresh.
                if (null != configProp) {
                    try {
                        int newIntervalSec = Integer.parseInt(configProp);
                        autoRefreshInterval =
                            newIntervalSec * 1000;
                    } catch (NumberFormatException e) {
                        if (logger != null) logger.traceDetail("Invalid value for: " + 
                            CONFIG_AUTO_REFRESH_INTERVAL + "." +  "  Reverting to default " + "seconds: " + DEFAULT_AUTO_REFRESH_SEC);
                        autoRefreshInterval =
                            (DEFAULT_AUTO_REFRESH_SEC * 1000);
                    }
                } else {
                    autoRefreshInterval =
                        (DEFAULT_AUTO_REFRESH_SEC * 1000);
                }

                // Only keys present in the reloaded file are evicted. Cached answers for other
                // keys, misses included, remain.
                Enumeration keys = refreshedProps.keys();
                while (keys.hasMoreElements()) {
                    String propName = (String)keys.nextElement();
                    getCache().remove(propName);
                    if (logger !=null)
                        logger.traceDetail("ConfigValueLookup: refreshing property: " + propName);
                }                
                // Merged after eviction. The lock held by this method keeps getValue from reading
                // the cache between the two steps.
                props.putAll(refreshedProps);

            }
        }

    }

    /**
     * A system property always wins over the map. With a null map, as initParameters passes, only
     * system properties are read. A map value that is not a String is converted with toString.
     */
    private static String lookupValue(Map properties, String name) {

        String sysProp = getPrivilegedProperty(name);
        if (sysProp != null)
            return sysProp;

        Object v = null;
        // The null-map branch returns null directly; this is the path initParameters relies on to
        // see system properties alone.
        if (properties == null) {
            return (String)v;
        } else {
            v = properties.get(name);
        }
        if (v != null) {
            return v.toString();
        } 

        return (String)v;
    }

    
    /**
     * Runs System.getProperty inside doPrivileged so that, under a security manager, the check
     * uses this class's own permissions rather than every caller's. A denial returns null, which
     * callers treat like an unset property.
     */
    private static final String getPrivilegedProperty(final String propertyName) {
	PrivilegedAction paProp = new PrivilegedAction() {
            public Object run() {
                return System.getProperty(propertyName);
            }
        };
        try {
            return (String) AccessController.doPrivileged(paProp);
        }
        catch (SecurityException e) {
            return null;
        }
    }
 
    /**
     * Same pattern for the whole system property table. A denial returns null, and
     * getConfiguredValues then skips its prefix scan.
     */
    private static final Properties getPrivilegedProperties() {
	PrivilegedAction paProp = new PrivilegedAction() {
            public Object run() {
                return System.getProperties();
            }
        };
        try {
            return (Properties) AccessController.doPrivileged(paProp);
        }
        catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Checks readability under doPrivileged. A denial counts as unreadable, so the search moves on
     * to the next directory.
     */
    private static final boolean getPrivilegedCanRead(final File someFile) {
	PrivilegedAction paProp = new PrivilegedAction() {
            public Object run() {
                return Boolean.valueOf(someFile.canRead());
            }
        };
        try {
            Boolean canRead = (Boolean) AccessController.doPrivileged(paProp);
            return (canRead.booleanValue());
        }
        catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Returns null on denial. The only caller then falls back to the relative path.
     */
    private static final String getPrivilegedAbsolutePath(final File someFile) {
	PrivilegedAction paProp = new PrivilegedAction() {
            public Object run() {
                return someFile.getAbsolutePath();
            }
        };
        try {
            return (String) AccessController.doPrivileged(paProp);
        }
        catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Opens the file under doPrivileged. A missing file and a denial both return null, and each
     * caller then loads nothing from that file.
     */
    private static final FileInputStream getPrivilegedFIS(final File someFile) {
	PrivilegedAction paProp = new PrivilegedAction() {
            public Object run() {
                try {
                    return new FileInputStream(someFile);
                }
                catch (FileNotFoundException e) {
                    return null;
                }
            }
        };
        try {
            return (FileInputStream) AccessController.doPrivileged(paProp);
        }
        catch (SecurityException e) {
            return null;
        }
    }


    

    /**
     * Holds the ConfigurationParameters that initParameters builds once, plus whether init has
     * run. Every access to its fields happens while synchronized on the single instance below.
     */
    private static final class ClientConfig {
        ConfigurationParameters parameters = null;
        boolean initialized = false;
    }

    /**
     * The lock object for all ConfigurationParameter methods. As a private final field it is the
     * same monitor for every caller.
     */
    private static final ClientConfig client = new ClientConfig();

    /**
     * Allowed once; a second call throws API_INITIALIZED. Defaults are built first, or reused if
     * getParameter already built them, and the caller's values are then applied over them. A null
     * argument only marks the configuration as initialized.
     */
    public static void init(ConfigurationParameters parameters) {
        synchronized (client) {
            if (client.initialized) {
                throw new EngineRuntimeException(ExceptionCode.API_INITIALIZED);
            }
            initParameters();
            if (parameters != null) {
                client.parameters.setParameters(parameters);
            }
            client.initialized = true;
        }
    }

    /**
     * Rejects a null parameter before locking. Builds the configuration on first use, so reads
     * work without init and never make a later init fail.
     */
    public static Object getParameter(ConfigurationParameter parameter) {
        if (parameter == null) {
            throw new EngineRuntimeException(ExceptionCode.E_NULL_ARGUMENT,
                    "parameter");
        }
        synchronized (client) {
            initParameters();
            return client.parameters.getParameter(parameter);
        }
    }

    /**
     * The caller must hold the client lock, and the null check makes the build happen only once.
     * Values from the merged table are loaded first; then a map of system properties keyed by
     * ConfigurationParameter is loaded on top.
     */
    private static void initParameters() {
        if (client.parameters != null) {
            return;
        }
        ConfigurationParameters parameters = new ConfigurationParameters();

        // Locks the table while it is read. Properties inherits from Hashtable, whose own methods
        // synchronize on the same object, so putAll calls from merges and refreshes wait while
        // loadMap reads it.
        synchronized (props) {
            parameters.loadMap(props);
        }

        Map map = new HashMap();
        for (int i = 0; i < EnumValues.CONFIGURATION_PARAMETERS.length; i++) {
            ConfigurationParameter parameter =
                    EnumValues.CONFIGURATION_PARAMETERS[i];
            String key = parameter.getStringValue();
            // Passing a null map limits the lookup to system properties. If the exact name is
            // unset, the all-lower-case form is tried, so a key written as Abc.Def is also found
            // when set as abc.def.
            String value = lookupValue(null, key);
            if (value == null) {
                value = lookupValue(null, key.toLowerCase());
            }
            if (value != null) {
                map.put(parameter, value);
            }
        }
        // Parameters with no matching system property are not in this map.
        parameters.loadMap(map);

        client.parameters = parameters;
    }


    /**
     * Reads from the shared configuration. Any value that is not a Boolean, including null for an
     * unset parameter, yields defaultValue.
     */
    public static boolean getBoolean(ConfigurationParameter parameter,
                                     boolean defaultValue) {
        Object value = getParameter(parameter);
        return (value instanceof Boolean) ? ((Boolean) value).booleanValue() :
               defaultValue;
    }

    /**
     * Reads only the given parameters, never the shared configuration. A null parameters argument
     * throws NullPointerException, since getParameter is called on it directly.
     */
    public static boolean getBoolean(ConfigurationParameters parameters,
                                     ConfigurationParameter parameter,
                                     boolean defaultValue) {
        Object value = parameters.getParameter(parameter);
        return (value instanceof Boolean) ? ((Boolean) value).booleanValue() :
               defaultValue;
    }

    /**
     * Three levels: the given parameters, then the shared configuration built by initParameters,
     * then defaultValue. Example: if the given set has no Boolean for the parameter but the shared
     * one holds TRUE, the result is true.
     */
    public static boolean getBooleanDefault(ConfigurationParameters parameters,
                                            ConfigurationParameter parameter,
                                            boolean defaultValue) {
        Object value = parameters.getParameter(parameter);
        if (!(value instanceof Boolean)) {
            value = getParameter(parameter);
        }
        return (value instanceof Boolean) ? ((Boolean) value).booleanValue() :
               defaultValue;
    }

    /**
     * Integer counterpart of getBoolean. A value of any other type, such as a Long, gives
     * defaultValue.
     */
    public static int getInt(ConfigurationParameter parameter,
                             int defaultValue) {
        Object value = getParameter(parameter);
        return (value instanceof Integer) ? ((Integer) value).intValue() :
               defaultValue;
    }

    /**
     * Reads only the given parameters. A missing value or one that is not an Integer gives
     * defaultValue.
     */
    public static int getInt(ConfigurationParameters parameters,
                             ConfigurationParameter parameter,
                             int defaultValue) {
        Object value = parameters.getParameter(parameter);
        return (value instanceof Integer) ? ((Integer) value).intValue() :
               defaultValue;
    }

    /**
     * Same fallback chain as getBooleanDefault, but for Integer values: the given parameters, then
     * the shared configuration, then defaultValue.
     */
    public static int getIntDefault(ConfigurationParameters parameters,
                                    ConfigurationParameter parameter,
                                    int defaultValue) {
        Object value = parameters.getParameter(parameter);
        if (!(value instanceof Integer)) {
            value = getParameter(parameter);
        }
        return (value instanceof Integer) ? ((Integer) value).intValue() :
               defaultValue;
    }

    /**
     * Requires a Long instance. An Integer stored for the parameter is not widened and gives
     * defaultValue.
     */
    public static long getLong(ConfigurationParameter parameter,
                               long defaultValue) {
        Object value = getParameter(parameter);
        return (value instanceof Long) ? ((Long) value).longValue() :
               defaultValue;
    }

    /**
     * Reads only the given parameters, with the same strict Long check.
     */
    public static long getLong(ConfigurationParameters parameters,
                               ConfigurationParameter parameter,
                               long defaultValue) {
        Object value = parameters.getParameter(parameter);
        return (value instanceof Long) ? ((Long) value).longValue() :
               defaultValue;
    }

    /**
     * Falls back from the given parameters to the shared configuration and then to defaultValue,
     * accepting only Long values at each step.
     */
    public static long getLongDefault(ConfigurationParameters parameters,
                                      ConfigurationParameter parameter,
                                      long defaultValue) {
        Object value = parameters.getParameter(parameter);
        if (!(value instanceof Long)) {
            value = getParameter(parameter);
        }
        return (value instanceof Long) ? ((Long) value).longValue() :
               defaultValue;
    }
}
