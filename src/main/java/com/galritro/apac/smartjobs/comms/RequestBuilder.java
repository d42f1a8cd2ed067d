/*
 * Turns runsheet and job state changes into AsyncWebServiceRequest objects for the server. Callers
 * get a fluent builder from runsheetEvent() or jobEvent() and set fields on an event object. They
 * may call fetchRelated to load related rows from the local database into the event's runsheet or
 * job, then call build(context). build fills the odometer from the app GPS unless one was set
 * explicitly, picks a resource path from the status, and serializes the event to JSON, or to CBOR
 * with raw attachment bytes for attachment events. Related rows are loaded with one query per
 * entity kind for all jobs at once, then linked to their owners by matching ids in nested loops.
 */
package com.galritro.apac.smartjobs.comms;

import android.content.Context;
import android.text.TextUtils;

import au.net.welnorix.cbor.model.MapItem;

import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.model.Attachment;
import com.galritro.apac.smartjobs.model.Company;
import com.galritro.apac.smartjobs.model.Device;
import com.galritro.apac.smartjobs.model.Gps;
import com.galritro.apac.smartjobs.model.Item;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobAttachment;
import com.galritro.apac.smartjobs.model.JobAttribute;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.model.Location;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.model.Trigger;
import com.galritro.apac.smartjobs.model.User;
import com.galritro.apac.smartjobs.model.Vehicle;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class RequestBuilder {

    public static RunsheetEventBuilder runsheetEvent() {
        return new RunsheetEventBuilder();
    }

    public static JobEventBuilder jobEvent() {
        return new JobEventBuilder();
    }

    /**
     * Splits a comma-separated entity list into runsheet-level names (no dot) and job-level names
     * (prefixed "job."). For example "attributes,jobs,Job.Items,job.attachments" gives the
     * runsheet set {attributes, jobs} and the job string "items,attachments". Dotted names that
     * don't start with "job" are dropped. The runsheet-level fetch runs first, so the job-level
     * fetch works on the list that runsheet.getJobs() holds after it, which is the freshly queried
     * list when "jobs" was requested.
     */
    private static void _fetchRelated(Runsheet runsheet, String entities) {
        if(runsheet == null || TextUtils.isEmpty(entities))
            return;
        Timber.i("Fetching runsheet related entities for runsheet %s: %s", runsheet.getId(), entities);
        String[] definedEntities = entities.split(",");
        Set<String> runsheetEntities = new HashSet<>();
        StringBuilder jobEntities = new StringBuilder();

        // split entities defined at different level
        // 1. runsheet.attribute
        // 2. runsheet.job.attributes, runsheet.job.attachments, runsheet.job.items
        for(String entity: definedEntities) {
            // Lowercasing makes matching case-insensitive on this path only; the Job overload
            // passes the caller's string through unchanged.
            entity = entity.toLowerCase();
            if(!entity.contains(".")) {
                runsheetEntities.add(entity);
            } else if(entity.startsWith("job")) {
                jobEntities.append(jobEntities.length() > 0 ? "," : "");
                // Keeps the text after the first dot, so "job.attributes" contributes "attributes"
                // to the job-level list.
                jobEntities.append(entity.substring(entity.indexOf(".") + 1));
            }
        }
        _fetch(runsheet, runsheetEntities);
        Timber.i("Runsheet %s includes job level entities: %s", runsheet.getId(), jobEntities.toString());
        if(jobEntities.length() > 0)
            _fetch(runsheet.getJobs(), jobEntities.toString());
    }

    /**
     * Wraps the single job in a list so it goes through the same batched loader as a runsheet's
     * jobs.
     */
    private static void _fetchRelated(Job job, String entities) {
        if(job == null || TextUtils.isEmpty(entities))
            return;
        Timber.i("Fetching job related entities for job %s: %s", job.getId(), entities);
        List<Job> jobs = new ArrayList<>();
        jobs.add(job);
        _fetch(jobs, entities);
    }

    /**
     * Names are matched by prefix, so "attribute" and "attributes" both load attributes, and "job"
     * or "jobs" loads jobs. Each match replaces the runsheet's list with a fresh query by
     * runsheetId; unmatched names are ignored.
     */
    private static void _fetch(Runsheet runsheet, Set<String> entities) {

        for(String entity: entities) {

            if(entity.startsWith("attribute")) {
                Timber.i("Fetching 'runsheet.attributes' for runsheet %s", runsheet.getId());
                List<RunsheetAttribute> attributes = SmartJobsDao.find(RunsheetAttribute.class).get("runsheetId = ?", String.valueOf(runsheet.getId()));
                runsheet.setAttributes(attributes);
            } else if(entity.startsWith("job")) {
                List<Job> jobs = SmartJobsDao.find(Job.class).get("runsheetId = ?", String.valueOf(runsheet.getId()));
                runsheet.setJobs(jobs);
                Timber.i("Fetched " + runsheet.getJobs().size() + " 'runsheet.jobs' for runsheet " + runsheet.getId());
            }
        }
    }

    /**
     * Loads attributes, attachments and items for a batch of jobs with one IN query per kind
     * instead of one per job. jobIds serves both as the bind arguments and to size the placeholder
     * list; sb only feeds the log lines. Results are appended to the jobs' existing lists, which
     * are not cleared first.
     */
    private static void _fetch(List<Job> jobs, String entities) {

        StringBuilder sb = new StringBuilder();
        String[] jobIds = new String[jobs.size()];
        for(int i = 0; i < jobs.size(); i++) {
            jobIds[i] = String.valueOf(jobs.get(i).getId());
            sb.append(sb.length() > 0 ? "," : "");
            sb.append(jobIds[i]);
        }

        Timber.i("Fetching job related entities for jobs: %s", sb);

        // Null lists are replaced with empty ones so the linking loops below can call add() on
        // every job.
        for(Job job : jobs) {
            //init lists
            if(job.getAttributes() == null)
                job.setAttributes(new ArrayList<JobAttribute>());
            if(job.getJobAttachments() == null)
                job.setJobAttachments(new ArrayList<JobAttachment>());
            if(job.getJobItems() == null)
                job.setJobItems(new ArrayList<JobItem>());
        }

        // The split does no trimming or lowercasing, so " items" or "Items" matches nothing here.
        // Matching is by prefix, so "items" matches "item".
        for(String entity: entities.split(",")) {

            if(entity.startsWith("attribute")) {

                Timber.i("Fetching 'job.attributes' for jobs: %s", sb);

                // sqlMarks gives one placeholder per id, e.g. ids {3, 8, 9} produce "jobId in
                // (?,?,?)" bound to "3", "8", "9".
                List<JobAttribute> attributes = SmartJobsDao.find(JobAttribute.class).get("jobId in (" + sqlMarks(jobIds) + ")", jobIds);
                // Each attribute is added to every job whose id equals its jobId; the cost is
                // attributes times jobs comparisons.
                for(JobAttribute attribute : attributes) {
                    for (Job job : jobs) {
                        if(job.getId() == attribute.getJobId())
                            job.getAttributes().add(attribute);
                    }
                }
            } else if(entity.startsWith("attachment")) {

                // attachments
                Timber.i("Fetching 'job.attachments' for jobs: %s", sb);

                List<JobAttachment> jobAttachments = SmartJobsDao.find(JobAttachment.class).get("jobId in (" + sqlMarks(jobIds) + ")", jobIds);
                // The second query needs the JobAttachment ids, so it can only run after the first
                // query returns.
                String[] jobAttachmentIds = new String[jobAttachments.size()];
                for(int i = 0; i < jobAttachments.size(); i++)
                    jobAttachmentIds[i] = String.valueOf(jobAttachments.get(i).getId());
                List<Attachment> attachments = SmartJobsDao.find(Attachment.class).get("jobAttachmentId in (" + sqlMarks(jobAttachmentIds) + ")", jobAttachmentIds);

                for(JobAttachment jobAttachment : jobAttachments) {
                    for(Attachment attachment : attachments) {
                        // Content is nulled on every fetched attachment so the serialized job
                        // carries no binary data. ATTACHMENT events add the bytes separately in
                        // build() through _fetchAttachmentContent.
                        attachment.setContent(null);
                        // If several attachments share one jobAttachmentId, the last one in query
                        // order wins.
                        if(attachment.getJobAttachmentId() == jobAttachment.getId())
                            jobAttachment.setAttachment(attachment);
                    }
                    // Each JobAttachment, with or without a linked Attachment, is added to the job
                    // with its jobId.
                    for(Job job : jobs) {
                        if(job.getId() == jobAttachment.getJobId())
                            job.getJobAttachments().add(jobAttachment);
                    }
                }
            } else if(entity.startsWith("item")) {

                // items
                Timber.i("Fetching 'job.items' for jobs: %s ", sb);

                // Job items reference catalogue Items by itemId, so a second query by those ids
                // fills in each JobItem's Item.
                List<JobItem> jobItems = SmartJobsDao.find(JobItem.class).get("jobId in (" + sqlMarks(jobIds) + ")", jobIds);
                String[] itemIds = new String[jobItems.size()];
                StringBuilder itemSb = new StringBuilder();
                for(int i = 0; i < jobItems.size(); i++) {
                    itemIds[i] = String.valueOf(jobItems.get(i).getItemId());
                    itemSb.append(itemSb.length() > 0 ? "," : "");
                    itemSb.append(jobItems.get(i).getItemId());
                }

                List<Item> items = SmartJobsDao.find(Item.class).get("id in (" + sqlMarks(itemIds) + ")", itemIds);
                for(Item item : items) {
                    for(JobItem jobItem : jobItems) {
                        // One Item object can be shared by several JobItems that point at the same
                        // itemId.
                        if(item.getId() == jobItem.getItemId())
                            jobItem.setItem(item);
                    }
                }
                // Linking to jobs happens after Items are attached, so every JobItem added to a
                // job already has its Item when one was found.
                for(JobItem jobItem : jobItems) {
                    for(Job job : jobs) {
                        if(jobItem.getJobId() == job.getId())
                            job.getJobItems().add(jobItem);
                    }
                }
            }
        }
    }

    /**
     * Accumulates a JobEvent plus request-level settings: runsheet id, status, HTTP method, adhoc
     * flag, query params and attachment id. Those settings shape the resource path and request but
     * are not set on the event. type() must be called before build(), which calls status.name().
     */
    public static class JobEventBuilder {

        private JobEvent event = new JobEvent();
        /**
         * Without a call to runsheet(), paths contain "runsheets/-1/...".
         */
        private Long runsheetId = (long) -1;
        private Job.Status status;
        private AsyncWebServiceRequest.METHOD method = AsyncWebServiceRequest.METHOD.POST;
        private boolean isAdhoc = false;
        /**
         * While false, build() overwrites any odometer() value with the app GPS reading, so
         * odometer() only takes effect together with setExplicitOdometer("true").
         */
        private boolean explicitOdometer = false;
        private HashMap<String, String> params = new HashMap<>();
        private String driverId = null;

        //for attachment only
        private long attachmentId;

        public JobEventBuilder() {}

        public JobEventBuilder runsheet(String runsheetId) {
            // Long.parseLong throws NumberFormatException on a non-numeric or null id.
            this.runsheetId = Long.parseLong(runsheetId);
            return this;
        }

        public JobEventBuilder job(Job job) {
            event.setJob(job);
            return this;
        }

        public JobEventBuilder gps(Gps gps) {
            event.setGPS(gps);
            return this;
        }

        public JobEventBuilder stop(Long stop) {
            event.setStop(stop);
            return this;
        }

        public JobEventBuilder type(Job.Status status) {
            this.status = status;
            return this;
        }

        public JobEventBuilder type(String status) {
            // valueOf throws IllegalArgumentException for an unknown name; a null argument clears
            // the status.
            this.status = status == null ? null : Job.Status.valueOf(status);
            return this;
        }

        public JobEventBuilder description(String desc) {
            event.setDescription(desc);
            return this;
        }

        public JobEventBuilder trigger(Trigger trigger) {
            event.setTrigger(trigger);
            return this;
        }

        public JobEventBuilder device(Device device) {
            event.setDevice(device);
            return this;
        }

        public JobEventBuilder company(Company company) {
            event.setCompany(company);
            return this;
        }

        public JobEventBuilder location(Location location) {
            event.setLocation(location);
            return this;
        }

        public JobEventBuilder user(User user) {
            event.setUser(user);
            return this;
        }

        public JobEventBuilder vehicle(String vehicleId) {
            // Looks the vehicle up locally; see _fetchVehicle for the fallback when no row exists.
            event.setVehicle(_fetchVehicle(vehicleId));
            return this;
        }

        public JobEventBuilder httpMethod(AsyncWebServiceRequest.METHOD method) {
            this.method = method;
            return this;
        }

        public JobEventBuilder httpMethod(String method) {
            // A null name leaves the method null, and build() passes that to the request
            // unchanged.
            this.method = method == null ? null : AsyncWebServiceRequest.METHOD.valueOf(method);
            return this;
        }

        public JobEventBuilder eventAt(Date date) {
            event.setEventAt(date);
            return this;
        }

        public JobEventBuilder adhoc(boolean isAdhoc) {
            this.isAdhoc = isAdhoc;
            return this;
        }

        public JobEventBuilder adhoc(String isAdhoc) {
            // Boolean.parseBoolean is true only for "true" in any case; any other text, null
            // included, gives false.
            this.isAdhoc = Boolean.parseBoolean(isAdhoc);
            return this;
        }

        public JobEventBuilder driverId(String driverId) {
            event.setDriverId(driverId);
            return this;
        }

        /**
         * Stored as text so both overloads set the same string field on the event.
         */
        public JobEventBuilder driverId(int driverId) {
            event.setDriverId(String.valueOf(driverId));
            return this;
        }

        public JobEventBuilder odometer(String odometer) {
            // Float.parseFloat throws NumberFormatException on bad text and NullPointerException
            // on null.
            event.setOdometer(Float.parseFloat(odometer));
            return this;
        }

        public JobEventBuilder setExplicitOdometer(String value) {
            explicitOdometer = Boolean.parseBoolean(value);
            return this;
        }

        public JobEventBuilder params(HashMap<String, String> params) {
            // Replaces the whole map rather than merging; null or empty maps are skipped in
            // build().
            this.params = params;
            return this;
        }

        public JobEventBuilder attachmentId(long attachmentId) {
            this.attachmentId = attachmentId;
            return this;
        }

        /**
         * Steps run in order: adhoc id remap, odometer, type, path, params, method, body. The path
         * depends on the remap having already cleared isAdhoc.
         */
        public AsyncWebServiceRequest build(Context context) {

            // 0. set remote id for adhoc jobs
            if(event.getJob() != null && event.getJob().getAdhocRemoteId() > 0) {
                // An adhoc job that already has a remote id is sent as a normal job. For example
                // adhocRemoteId 42 with STARTED and runsheet 5 gives "runsheets/5/jobs/42/start"
                // instead of "runsheets/5/jobs/adhoc". This changes the id on the caller's Job
                // object.
                event.getJob().setId(event.getJob().getAdhocRemoteId());
                isAdhoc = false;
            }

            // 1. set odo
            if(!explicitOdometer)
                event.setOdometer(Float.parseFloat(((SJApplication) context.getApplicationContext()).appGps.getOdoString()));

            // 2. set type
            event.setType(status.name());

            // 3. build request
            AsyncWebServiceRequest request = new AsyncWebServiceRequest();

            // 3.1 set resource name based on event type
            switch(status) {

                // Path choice for STARTED: adhoc uses the adhoc endpoint, then a positive id is
                // used directly. Otherwise the external id is sent with ext=true, e.g. id 0 and
                // externalId "A7" on runsheet 5 give "runsheets/5/jobs/A7/start?ext=true".
                case STARTED:
                    if(isAdhoc)
                        request.setResourceName("runsheets/"+runsheetId+"/jobs/adhoc");
                    else if(event.getJob().getId() > 0)
                        request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId()+"/start");
                    else
                        request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getExternalId()+"/start?ext=true");
                    break;
                case HELD:
                    request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId()+"/hold");
                    break;
                // Both statuses share one endpoint; the difference travels in the event's type
                // field set above.
                case COMPLETED:
                case UNABLE_TO_COMPLETE:
                    if(isAdhoc)
                        request.setResourceName("runsheets/" + runsheetId + "/jobs/adhoc");
                    else if(event.getJob().getId() > 0)
                        request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId()+"/complete");
                    else
                        request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getExternalId()+"/complete?ext=true");
                    break;
                // ATTACHMENT is the one case that sends a CBOR body, so the mime type is set here
                // to match step 3.4.
                case ATTACHMENT:
                    request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId()+"/attach2");
                    request.setMimeType("application/cbor");
                    break;
                case OVERSTAY:
                    request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId()+"/overstay");
                    break;
                case ARRIVED:
                    request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId()+"/arrive");
                    break;
                case RESET:
                    request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId()+"/reset");
                    break;
                case DEPARTED:
                    request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId()+"/depart");
                    break;
                case SELECTED:
                    request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId()+"/select");
                    break;
                case FINISHED:
                    request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId()+"/finish");
                    break;
                case ETA:
                    request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId()+"/eta");
                    break;
                // A non-adhoc CREATED event gets no resource name from this switch.
                case CREATED:
                    if(isAdhoc)
                        request.setResourceName("runsheets/" + runsheetId + "/jobs/adhoc");
                    break;
                case CANCELLED:
                    if(isAdhoc)
                        request.setResourceName("runsheets/" + runsheetId + "/jobs/adhoc");
                    else
                        request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId());
                    break;
                // Any other status uses the bare job path, e.g. "runsheets/5/jobs/12".
                default:
                    request.setResourceName("runsheets/"+runsheetId+"/jobs/"+event.getJob().getId());
                    break;
            }

            // 3.2 set req-params
            if(params != null && params.size() > 0)
                request.setParams(params);

            // 3.3 set method
            request.setMethod(method);

            // 3.4 set content
            if(status == Job.Status.ATTACHMENT) {

                // generate cbor
                MapItem item = Utils.convertToCBORmap(Utils.convertToJsonStr(event));

                // add attachment content to cbor
                item.getMap("job").getArray("jobAttachments").getMap(0).getMap("attachment").put("content", _fetchAttachmentContent(attachmentId));

                // The CBOR map mirrors the event's JSON, and the raw bytes of attachment
                // attachmentId are written into the first job attachment. The job therefore needs
                // at least one job attachment loaded, e.g. through fetchRelated("attachments").
                request.setCborContent(item);
            } else {
                // Every non-attachment event goes as a JSON string of the whole event, including
                // any related entities fetched earlier.
                request.setContent(Utils.convertToJsonStr(event));
            }

            return request;
        }

        /**
         * Works on the event's current job, so it has an effect only after job(); with a null job
         * or empty list it does nothing. The elapsed time is logged in milliseconds.
         */
        public JobEventBuilder fetchRelated(String entities) {
            long time = System.currentTimeMillis();
            _fetchRelated(event.getJob(), entities);
            Timber.i("Fetched related entities '"+entities+"' in "+(System.currentTimeMillis()-time)+"ms");
            return this;
        }
    }

    /**
     * Returns the first local row with this id; with none, builds a Vehicle holding only the id,
     * which must then parse as an int.
     */
    private static Vehicle _fetchVehicle(String id) {
        List<Vehicle> vehicles = SmartJobsDao.find(Vehicle.class).get("id = ?", id);
        if(vehicles.size() > 0)
            return vehicles.get(0);
        return new Vehicle(Integer.parseInt(id));
    }

    /**
     * An empty result makes get(0) throw IndexOutOfBoundsException.
     */
    private static Runsheet _fetchRunsheet(String id) {
        List<Runsheet> runsheets = SmartJobsDao.find(Runsheet.class).get("id = ?", id);
        return runsheets.get(0);
    }

    /**
     * Same pattern as JobEventBuilder, but runsheet() loads the stored Runsheet, whose id forms
     * every path. runsheet() must come before fetchRelated() and build(), and type() before
     * build().
     */
    public static class RunsheetEventBuilder {

        private RunsheetEvent event = new RunsheetEvent();
        private Runsheet.Status status;
        private AsyncWebServiceRequest.METHOD method = AsyncWebServiceRequest.METHOD.POST;
        private boolean explicitOdometer = false;

        public RunsheetEventBuilder runsheet(String id) {
            event.setRunsheet(_fetchRunsheet(id));
            return this;
        }

        public RunsheetEventBuilder gps(Gps gps) {
            event.setGPS(gps);
            return this;
        }

        public RunsheetEventBuilder type(Runsheet.Status status) {
            this.status = status;
            return this;
        }

        public RunsheetEventBuilder type(String status) {
            // Unlike the job builder there is no null check: valueOf throws NullPointerException
            // on null and IllegalArgumentException on an unknown name.
            this.status = Runsheet.Status.valueOf(status);
            return this;
        }

        public RunsheetEventBuilder description(String desc) {
            event.setDescription(desc);
            return this;
        }

        public RunsheetEventBuilder device(Device device) {
            event.setDevice(device);
            return this;
        }

        public RunsheetEventBuilder company(Company company) {
            event.setCompany(company);
            return this;
        }

        public RunsheetEventBuilder location(Location location) {
            event.setLocation(location);
            return this;
        }

        public RunsheetEventBuilder user(User user) {
            event.setUser(user);
            return this;
        }

        public RunsheetEventBuilder vehicle(String vehicleId) {
            event.setVehicle(_fetchVehicle(vehicleId));
            return this;
        }

        public RunsheetEventBuilder httpMethod(AsyncWebServiceRequest.METHOD method) {
            this.method = method;
            return this;
        }

        public RunsheetEventBuilder httpMethod(String method) {
            // Same as above: null or unknown names throw instead of clearing the method.
            this.method = AsyncWebServiceRequest.METHOD.valueOf(method);
            return this;
        }

        public RunsheetEventBuilder eventAt(Date date) {
            event.setEventAt(date);
            return this;
        }

        public RunsheetEventBuilder odometer(String odometer) {
            event.setOdometer(Float.parseFloat(odometer));
            return this;
        }

        public RunsheetEventBuilder setExplicitOdometer(String value) {
            explicitOdometer = Boolean.parseBoolean(value);
            return this;
        }

        /**
         * Mutates the Runsheet held by the event, so the related jobs and attributes end up in the
         * JSON body sent by build().
         */
        public RunsheetEventBuilder fetchRelated(String entities) {
            long time = System.currentTimeMillis();
            _fetchRelated(event.getRunsheet(), entities);
            Timber.i("Fetched related entities '"+entities+"' in "+(System.currentTimeMillis()-time)+"ms");
            return this;
        }

        /**
         * Same order as the job builder minus the adhoc remap and params: odometer, type, path,
         * method, then a JSON body.
         */
        public AsyncWebServiceRequest build(Context context) {

            // 1. set json content odo
            if(!explicitOdometer)
                event.setOdometer(Float.parseFloat(((SJApplication) context.getApplicationContext()).appGps.getOdoString()));

            // 2. set json content type
            event.setType(status.name());

            // 3. build request
            AsyncWebServiceRequest request = new AsyncWebServiceRequest();

            // 3.1 set resource name based on event type
            switch(status) {

                case LOAD_VERIFIED:
                    request.setResourceName("runsheets/"+event.getRunsheet().getId()+"/load");
                    break;
                case LOAD_STARTED:
                    request.setResourceName("runsheets/"+event.getRunsheet().getId()+"/loading");
                    break;
                case OPENED:
                    request.setResourceName("runsheets/"+event.getRunsheet().getId()+"/open");
                    break;
                case COMPLETED:
                    request.setResourceName("runsheets/"+event.getRunsheet().getId()+"/complete");
                    break;
                case CANCELLED:
                    request.setResourceName("runsheets/"+event.getRunsheet().getId()+"/cancel");
                    break;
                case MANIFEST_REQUEST:
                    request.setResourceName("runsheets/"+event.getRunsheet().getId()+"/sync");
                    break;
                case RESET:
                    request.setResourceName("runsheets/"+event.getRunsheet().getId()+"/reset");
                    break;
                case CREATED:
                    request.setResourceName("runsheets/"+event.getRunsheet().getId()+"/create");
                    break;
                case HELD:
                    request.setResourceName("runsheets/"+event.getRunsheet().getId()+"/hold");
                    break;
                // Statuses without their own case use the bare runsheet path, e.g. "runsheets/5".
                default:
                    request.setResourceName("runsheets/"+event.getRunsheet().getId());
                    break;
            }

            // 3.2 set method
            request.setMethod(method);

            // 3.3 set content
            request.setContent(Utils.convertToJsonStr(event));
            return request;
        }
    }

    /**
     * Gives an empty byte array when no attachment row has this id; otherwise whatever content the
     * first row holds.
     */
    private static byte[] _fetchAttachmentContent(long id) {
        List<Attachment> attachments = SmartJobsDao.find(Attachment.class).get("id = ?", String.valueOf(id));
        byte[] content = new byte[0];
        if(attachments.size() > 0) {
            content = attachments.get(0).getContent();
        }
        return content;

    }

    /**
     * Builds the placeholder list for an IN clause, one "?" per id: three ids give "?,?,?", and an
     * empty array gives "".
     */
    private static String sqlMarks(String[] ids) {
        StringBuilder q = new StringBuilder();
        for(int i = 0; i < ids.length; i++) {
            q.append(q.length() > 0 ? "," : "");
            q.append("?");
        }
        return q.toString();
    }
}
