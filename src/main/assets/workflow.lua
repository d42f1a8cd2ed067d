-- SmartJobs workflow (module "workflow", loaded by WorkflowEngine with require).
-- Takes a driver from choosing user, branch and vehicle through a runsheet's loading checks,
-- its jobs and the post-run back to home. Every screen is opened from here and every result
-- comes back to onActivityResult. Where the driver is lives in the workflow state
-- (CurrentStep), so onResume and a restart open the same screen again.

version = "1.0.0"

local PKG = "com.galritro.apac.smartjobs"
local SCREENS = PKG .. ".view.common."
local RETROFIT_LISTENER = PKG .. ".comms.retrofit.ObservableRetrofitRequest$LuaRetrofitInterface"

local RESULT_HOME_PRESSED = 2000 -- the driver left the app; onResume opens the step again
local RESULT_EXIT = 2091         -- WorkflowActivity finishes itself

local RUNSHEET_EMBED = "jobs,attributes"
local JOB_TEMPLATE = "<b>{{job.customerName}}</b><br>Order# {{job.customerOrderNumber}}"
local ITEM_TEMPLATE = "{{item.description}}"
local ADHOC_TYPES = "Rest Break,Fuel Stop,Banking,Other"
local MORE = 2105 -- ViewJobActivity button that opens the job's other tasks

local state = {}       -- the workflow state: CurrentStep, CurrentRunsheet, CurrentJob, ...
local photoNotes = nil -- extras passed between CameraActivity and AttachmentNotesActivity
local STEPS, stepNames = {}, {}
local go

-- JSON text of a Lua value; a table with [1] is an array, any other table an object.
local function json(value)
  local kind = type(value)
  if kind == "table" then
    local parts = {}
    if value[1] ~= nil then
      for _, item in ipairs(value) do parts[#parts + 1] = json(item) end
      return "[" .. table.concat(parts, ",") .. "]"
    end
    local keys = {}
    for key in pairs(value) do keys[#keys + 1] = key end
    table.sort(keys)
    for _, key in ipairs(keys) do parts[#parts + 1] = json(key) .. ":" .. json(value[key]) end
    return "{" .. table.concat(parts, ",") .. "}"
  elseif kind == "string" then
    return '"' .. value:gsub('[%c"\\]', function(c) return string.format("\\u%04x", c:byte()) end) .. '"'
  end
  return tostring(value)
end

-- Stores a workflow state value; nil or "" clears it.
local function set(key, value)
  value = value and tostring(value) or ""
  state[key] = value ~= "" and value or nil
  workflowAPI:setWorkflowStateValue(key, value)
end

-- A string extra of a result, nil when absent or empty.
local function extra(data, key)
  local value = data and data:getStringExtra(key)
  if value ~= "" then return value end
end

local function startScreen(screen, extras)
  workflowAPI:startActivityForResult(SCREENS .. screen, STEPS[state.CurrentStep].code, json(extras), PKG)
end

--------------------------------------------------------------------------------------------
-- Local database and events (Java classes bound through luajava)
--------------------------------------------------------------------------------------------

local function dao(model)
  return luajava.bindClass(PKG .. ".utils.SmartJobsDao"):find(model)
end

local function setStatus(model, id, status)
  local rows = dao(model)
  local row = rows:findById(id)
  row:setStatus(status)
  rows:update(row, "id = ?", id)
end

local function requestBuilder()
  return luajava.bindClass(PKG .. ".comms.RequestBuilder")
end

local function sendRunsheetEvent(status)
  workflowAPI:sendRunsheetEvent(requestBuilder():runsheetEvent():runsheet(state.CurrentRunsheet)
    :type(status):fetchRelated("attributes,jobs"))
end

local function jobEvent(status)
  local event = requestBuilder():jobEvent():runsheet(state.CurrentRunsheet):type(status)
  if state.CurrentUser then event:driverId(state.CurrentUser) end
  return event
end

-- Sets a job's status and sends the job event of that status.
local function updateJob(jobId, status, description)
  setStatus("Job", jobId, status)
  local event = jobEvent(status):job(dao("Job"):findById(jobId)):fetchRelated("attributes,items")
  if description then event:description(description) end
  workflowAPI:sendJobEvent(event)
end

-- Sends each photo, bins photo and signature of the job as an attachment event, whose job
-- carries that attachment alone (the event's file goes into the job's first attachment).
local function sendAttachments(jobId)
  local job = dao("Job"):findById(jobId)
  local event = jobEvent("ATTACHMENT"):job(job):fetchRelated("attachments")
  local jobAttachments = job:getJobAttachments()
  for i = 0, jobAttachments:size() - 1 do
    local jobAttachment = jobAttachments:get(i)
    if jobAttachment:getAttachment() then
      local sent = luajava.newInstance("java.util.ArrayList")
      sent:add(jobAttachment)
      job:setJobAttachments(sent)
      workflowAPI:sendAttachmentEvent(event:attachmentId(jobAttachment:getAttachment():getId()))
    end
  end
end

local function addJobAttribute(key, value, jobId)
  workflowAPI:addJobAttribute(tonumber(jobId or state.CurrentJob), key, value or "", false)
end

-- "code: comments", or the code alone, from a reason screen's result.
local function reason(data, codeKey, commentsKey)
  local code, comments = extra(data, codeKey) or "", extra(data, commentsKey)
  return comments and code .. ": " .. comments or code
end

-- Stores the ad-hoc task as a completed job of the runsheet with an id below 0 (Home counts
-- those), the reason chosen as its attribute, and sends it.
local function sendAdhocEvent(data)
  local jobs = dao("Job")
  local job = luajava.newInstance(PKG .. ".model.Job")
  job:setId(math.min(jobs:min("id"), 0) - 1)
  job:setRunsheetId(tonumber(state.CurrentRunsheet))
  job:setType(extra(data, "adhoc_types"))
  job:setStatus("COMPLETED")
  job:setNotes(extra(data, "adhoc_desc") or extra(data, "adhoc.items") or "")
  jobs:insert(job)
  if extra(data, "adhoc.reason.code") then
    addJobAttribute("reason", reason(data, "adhoc.reason.code", "adhoc.reason.comment"), job:getId())
  end
  workflowAPI:sendJobEvent(jobEvent("COMPLETED"):adhoc(true):job(job):fetchRelated("attributes")
    :description(extra(data, "adhoc.attrib.values") or extra(data, "adhoc_types") or ""))
end

local function addRunsheetAttribute(key, value)
  workflowAPI:addRunsheetAttribute(tonumber(state.CurrentRunsheet), key, value or "")
end

-- A listener for a back-office request: onBody imports the reply and names the next step; on
-- any failure the driver is told and taken to failStep.
local function listener(onBody, failStep)
  local function failed()
    workflowAPI:hideProgressDialog()
    workflowAPI:showToast("Could not get the runsheets from the back office")
    go(failStep)
  end
  return luajava.createProxy(RETROFIT_LISTENER, {
    onResponseReceived = function(body, url)
      local ok, nextStep = pcall(onBody, body)
      if not ok then return failed() end
      workflowAPI:hideProgressDialog()
      go(nextStep)
    end,
    onError = function(statusCode, statusReason, url, jsonBody) failed() end,
    onTimeout = function(url) failed() end,
  })
end

--------------------------------------------------------------------------------------------
-- Screens: one function opens each
--------------------------------------------------------------------------------------------

local function openLogin()
  startScreen("LoginActivity", { mode_user_autocomplete = "true", ["use.branch.id"] = "true",
    ["company.workflow.version"] = version })
end

-- Editable: the driver picks the vehicle from the back office's list (a device with no vehicle of
-- its own could otherwise only go back).
local function openVehicleConfirmation()
  startScreen("VehicleConfirmationActivity", { CONFIRM_VEHICLE_MODE = "mode_editable" })
end

local function fetchRunsheetList()
  workflowAPI:showProgressDialog("retrieving_runsheet")
  workflowAPI:requestRunsheetList(json({ userId = state.CurrentUser, vehicleId = state.CurrentVehicleId,
      locationId = state.CurrentBranch, embed = RUNSHEET_EMBED }),
    listener(function(body)
      workflowAPI:importRunsheets(body)
      return "RUNSHEETS"
    end, "RUNSHEETS"))
end

local function openRunsheetSelection()
  startScreen("RunsheetSelectionActivity", { RUNSHEET_SELECTION_MODE_SHOW_FROM_DB = "true",
    RUNSHEET_SELECTION_SHOW_REFRESH = "true", SHOW_BACK_RUN_BTN = "true",
    ["company.workflow.version"] = version })
end

-- Imports the chosen runsheet with its jobs and opens it.
local function fetchRunsheet()
  workflowAPI:showProgressDialog("retrieving_runsheet")
  workflowAPI:requestRunsheet(json({ runsheetId = state.CurrentRunsheet, embed = RUNSHEET_EMBED }),
    listener(function(body)
      set("CurrentRunsheet", workflowAPI:importRunsheet(body))
      setStatus("Runsheet", state.CurrentRunsheet, "OPENED")
      sendRunsheetEvent("OPENED")
      return "TRAILERS"
    end, "RUNSHEETS"))
end

local function openTrailerSelection()
  startScreen("TrailerSelectionActivity", { ["runsheet.id"] = state.CurrentRunsheet })
end

local function openArrivalTime()
  startScreen("ArrivalTimeActivity", { ["runsheet.id"] = state.CurrentRunsheet })
end

local function openOdometerEntry()
  startScreen("OdometerEntryActivity", { ["runsheet.id"] = state.CurrentRunsheet,
    ["vehicle.reg"] = state.CurrentRego, odometer_start_run = "true" })
end

local function openVerifyLoad()
  startScreen("VerifyLoadActivity", { ["runsheet.id"] = state.CurrentRunsheet, SHOW_CANCEL_BTN = "true",
    DISPLAY_TEMPLATE = JOB_TEMPLATE, ITEM_DETAILS_TEMPLATE = ITEM_TEMPLATE })
end

local function openConfirmChepPallets()
  startScreen("ConfirmChepPalletsActivity", { ["runsheet.id"] = state.CurrentRunsheet })
end

-- The run screen's mode at each of its steps.
local RUN_MODES = { RUN_PREVIEW = "mode_readonly", RUN_START = "mode_startrun", RUN = "mode_inprogress" }

local function runExtras(mode)
  local running = mode == "mode_inprogress" or nil
  return { mode = mode, ["runsheet.id"] = state.CurrentRunsheet,
    SHOW_SUMMARY_BTN = running and "true", SUMMARY_BTN_TEXT = running and "Home",
    ["show.adhoc"] = running and "true", SHOW_SYNC_BTN = running and "true" }
end

-- The run screen, in the mode of the current step.
local function openViewRun()
  startScreen("ViewRunActivity", runExtras(RUN_MODES[state.CurrentStep]))
end

-- A runsheet update (the back office's, or the run screen's Sync): the run screen shows its
-- progress while the runsheet is fetched again and its new and cancelled jobs are brought in,
-- then lists its jobs again.
local function updateRun()
  local extras = runExtras(RUN_MODES[state.CurrentStep] or "mode_inprogress")
  local function updated(body)
    local importer = luajava.newInstance(PKG .. ".utils.SmartJobsImporter")
    if not (body and pcall(function() importer:updateRunsheet(body) end)) then
      workflowAPI:showToast("Could not get the runsheets from the back office")
    end
    workflowAPI:sendBroadcast("end.update", json(extras))
  end
  workflowAPI:sendBroadcast("start.update", "{}")
  workflowAPI:requestRunsheet(json({ runsheetId = state.CurrentRunsheet, embed = RUNSHEET_EMBED }),
    luajava.createProxy(RETROFIT_LISTENER, { onResponseReceived = updated,
      onError = function() updated() end, onTimeout = function() updated() end }))
end

local function openViewJobs()
  startScreen("ViewJobsActivity", { mode = "mode_standard", ["runsheet.id"] = state.CurrentRunsheet })
end

local function button(resultCode, label, alignment, colour)
  return { resultCode = resultCode, label = label, alignment = alignment,
    style = "button.style." .. colour, visible = true }
end

-- ViewJobActivity's buttons for the job's status: arrive, then start unloading, then the
-- proof of delivery and finish.
local function jobButtons(status)
  local buttons = { button(2016, "Back", "left", "red"), button(2018, "Notes", "left", "blue") }
  if status == "ARRIVED" then
    buttons[#buttons + 1] = button(2019, "Start Unloading", "right", "green")
  elseif status == "STARTED" then
    buttons[#buttons + 1] = button(2058, "Non Delivery", "left", "red")
    buttons[#buttons + 1] = button(MORE, "More", "right", "blue")
    local photo = button(2050, "Take Photo", "right", "blue")
    photo.visible = state.CameraSupported == "true"
    buttons[#buttons + 1] = photo
    buttons[#buttons + 1] = button(2047, "Signature", "right", "blue")
    buttons[#buttons + 1] = button(2023, "Finish Job", "right", "green")
  elseif status ~= "HELD" then
    buttons[#buttons + 1] = button(2092, "Arrive", "right", "green")
  end
  return buttons
end

local function openViewJob()
  local job = dao("Job"):findById(state.CurrentJob)
  local jobType = job:getType():name()
  startScreen("ViewJobActivity", { ["job.id"] = state.CurrentJob, ["runsheet.id"] = state.CurrentRunsheet,
    TITLE_TEXT = jobType:gsub("_", " ") .. " JOB",
    ITEM_DETAILS_MODE = (jobType == "PICKUP" or jobType == "DELIVERY") and "3" or "1",
    ITEM_DETAILS_TEMPLATE = ITEM_TEMPLATE, ["should.show.held.ui"] = "true", is_scan_supported = "true",
    VIEW_JOB_BUTTONS = json(jobButtons(job:getStatus():name())) })
end

local function openNotes()
  startScreen("NotesActivity", { mode = "mode_readonly", ["job.id"] = state.CurrentJob })
end

local function openCamera(photoType)
  local extras = { ["job.id"] = state.CurrentJob, EXTRA_PHOTO_TYPE = photoType }
  for key, value in pairs(photoType == "PHOTO" and photoNotes or {}) do extras[key] = value end
  startScreen("CameraActivity", extras)
end

local function openAttachmentNotes()
  if not photoNotes then return go("CAMERA") end -- lost on a restart: the camera reloads the photos
  startScreen("AttachmentNotesActivity", photoNotes)
end

local function openSignature(postRun)
  startScreen("SignatureActivity", { ["job.id"] = state.CurrentJob, ["sign.mode.postrun"] = postRun,
    ["sign.allow.driver.signature"] = workflowAPI:isPODallowDriverSign(), ["sign.hide.chep.info"] = "true" })
end

local function openNonDelivery()
  startScreen("NonDeliveryActivity", { ["job.id"] = state.CurrentJob,
    ["non.delivered.mode.job.cancelled"] = "true", ["non.delivered.show.notes"] = "true" })
end

local function openDialog(extras)
  startScreen("DialogActivity", extras)
end

local function openInputDialog(title, message)
  startScreen("InputDialogActivity", { title = title, message = message,
    dialog_input_mode_reason_dialog = "true", ["job.id"] = state.CurrentJob })
end

local function openDemurrage()
  startScreen("DemurrageActivity", { ["job.id"] = state.CurrentJob })
end

local function openHeatingCirculation()
  startScreen("HeatingCirculationActivity", { ["job.id"] = state.CurrentJob })
end

local function openBins()
  local binsPhotos = dao("JobAttachment"):get("jobId = ? AND type = ?", state.CurrentJob, "BINS")
  startScreen("BinsActivity", { ["job.id"] = state.CurrentJob,
    ["bins.photo.captured"] = tostring(binsPhotos:size() > 0) })
end

local function openTimeDurationPicker()
  startScreen("TimeDurationPickerActivity", { ["job.id"] = state.CurrentJob })
end

local function openNumberEntry(title, uom)
  startScreen("NumberEntryActivity", { title = title, uom = uom })
end

-- The company's ad-hoc reasons, where it has any, are asked for.
local function openAdhocTask()
  local reasons = luajava.bindClass(PKG .. ".utils.Utils"):getAdhocVarianceCodes(workflowAPI:getActivity())
  startScreen("AdhocTaskActivity", { adhoc_types = ADHOC_TYPES,
    ["adhoc.reason.required"] = tostring(reasons:size() > 0) })
end

local function openHome()
  local running = tostring(state.CurrentRunsheet ~= nil)
  startScreen("HomeActivity", { ["workflow.version"] = version, ["runsheet.started"] = running,
    ["show.adhoc"] = running, ["return.btn.txt"] = "Logout" })
end

local function openPostRun()
  startScreen("PostRunActivity", {})
end

--------------------------------------------------------------------------------------------
-- Result handlers; each returns the next step
--------------------------------------------------------------------------------------------

local function login(data)
  set("CurrentUser", extra(data, "user.id"))
  set("CurrentBranch", extra(data, "branch.id"))
  if state.CurrentUser then workflowAPI:sendLogonEvent(state.CurrentUser) end
  return "VEHICLE"
end

local function logout()
  if state.CurrentUser then workflowAPI:sendLogoffEvent(state.CurrentUser) end
  for _, key in ipairs({ "CurrentUser", "CurrentBranch", "CurrentRunsheet", "CurrentJob" }) do set(key, "") end
  return "LOGIN"
end

local function vehicleConfirmed(data)
  set("CurrentVehicleId", extra(data, "vehicle.id") or workflowAPI:getVehicleId())
  set("CurrentRego", extra(data, "vehicle.registration"))
  set("CurrentVehicleState", extra(data, "vehicle.state"))
  return "FETCH_LIST"
end

-- A runsheet from the list: nextStep fetches it or shows it.
local function runsheetChosen(nextStep)
  return function(data)
    set("CurrentRunsheet", extra(data, "runsheet.id"))
    return state.CurrentRunsheet and nextStep or "RUNSHEETS"
  end
end

local function leaveRunsheet()
  set("CurrentRunsheet", "")
  return "RUNSHEETS"
end

local function loadStarted()
  sendRunsheetEvent("LOAD_STARTED")
  return "ODOMETER"
end

local function odometerEntered(data)
  set("CurrentOdometer", extra(data, "odometer"))
  addRunsheetAttribute("startOdometer", state.CurrentOdometer)
  return "VERIFY_LOAD"
end

-- Cancels the jobs the driver took off the load, then sends the load verified.
local function loadVerified(data)
  local utils = luajava.bindClass(PKG .. ".utils.Utils")
  local jobIds = utils:decodeToStringList(extra(data, "jobs.cancelled") or "")
  local reasons = utils:decodeToStringList(extra(data, "jobs.cancelled.reason") or "")
  for i = 0, jobIds:size() - 1 do
    updateJob(jobIds:get(i), "CANCELLED", reasons:get(i))
  end
  sendRunsheetEvent("LOAD_VERIFIED")
  return "CHEP"
end

local function chepConfirmed(data)
  addRunsheetAttribute("chepOnBoard", extra(data, "chep.onboard"))
  return "RUN_START"
end

local function jobChosen(data)
  set("CurrentJob", extra(data, "job.id"))
  return state.CurrentJob and "JOB" or "RUN"
end

local function jobStatus(status)
  return function()
    updateJob(state.CurrentJob, status)
    return "JOB"
  end
end

-- Sends the job's attachments and its last status, then back to the run.
local function finishJob(status, description)
  sendAttachments(state.CurrentJob)
  updateJob(state.CurrentJob, status, description)
  set("CurrentJob", "")
  set("BinsData", "")
  return "RUN"
end

local function jobCompleted()
  return finishJob("COMPLETED")
end

-- The job's items keep its reason code, by which the depot's post-run lists them to unload.
local function notDelivered(data)
  local items = dao("JobItem")
  local jobItems = items:get("jobId = ?", state.CurrentJob)
  for i = 0, jobItems:size() - 1 do
    local item = jobItems:get(i)
    item:setUnloadedVarianceCode(extra(data, "non.delivered.codes") or "")
    items:update(item, "id = ?", tostring(item:getId()))
  end
  return finishJob("UNABLE_TO_COMPLETE", reason(data, "non.delivered.codes", "non.delivered.notes"))
end

local function jobHeld(data)
  updateJob(state.CurrentJob, "HELD", reason(data, "input.result.code", "input.comments"))
  return "RUN"
end

local function photoNotesTaken(data)
  photoNotes = {}
  for _, key in ipairs({ "attachment.photo.names", "attachment.photo.notes",
      "attachment.photo.current.count", "attachment.photo.current.index" }) do
    photoNotes[key] = extra(data, key)
  end
end

local function photoNotesOpened(data)
  photoNotesTaken(data)
  return "PHOTO_NOTES"
end

local function photoNotesDone(data)
  photoNotesTaken(data)
  return "CAMERA"
end

local function photosDone()
  photoNotes = nil
  return "JOB"
end

-- A delay without a reason or sub-reason keeps the key: DemurrageActivity reads every key of a
-- stored delay.
local function delayEntered(data)
  addJobAttribute("demurrage", json({ { start = extra(data, "form.delay.start"),
    finish = extra(data, "form.delay.finish"), reason = extra(data, "form.delay.reason") or "",
    subreason = extra(data, "form.delay.subreason") or "" } }))
  return "JOB"
end

local function heatingEntered(data)
  addJobAttribute("heating", json({ { type = extra(data, "form.heating.type"),
    start = extra(data, "form.heating.start"), finish = extra(data, "form.heating.finish") } }))
  return "JOB"
end

local function binsDeclared(data)
  addJobAttribute("bins", extra(data, "bins.data"))
  set("BinsData", "")
  return "JOB"
end

local function binsPhoto(data)
  set("BinsData", extra(data, "bins.data")) -- BinsActivity fills its fields from it on return
  return "BINS_CAMERA"
end

local function timeEntered(data)
  addJobAttribute("timeOnSite", extra(data, "EXTRA_TIME_DURATION_IN_SEC"))
  return "JOB"
end

local function temperatureEntered(data)
  addJobAttribute("temperature", extra(data, "form.value"))
  return "JOB"
end

local function back()
  return state.PreviousStep or "HOME"
end

local function adhocDone(data)
  sendAdhocEvent(data)
  return back()
end

local function homeReturn()
  return state.CurrentRunsheet and "RUN" or "FETCH_LIST"
end

-- The depot job, when there is one, sends the supervisor's signature and is completed first.
local function completeRun()
  if state.CurrentJob then
    sendAttachments(state.CurrentJob)
    updateJob(state.CurrentJob, "COMPLETED")
  end
  setStatus("Runsheet", state.CurrentRunsheet, "COMPLETED")
  sendRunsheetEvent("COMPLETED")
  set("CurrentRunsheet", "")
  set("CurrentJob", "")
  return "HOME"
end

-- Depot unloaded; the depot job, when there is one, takes the supervisor's signature.
local function postRunDone(data)
  addRunsheetAttribute("chepPalletsUnloaded", extra(data, "chep.pallets.unloaded"))
  set("CurrentJob", extra(data, "job.id"))
  return state.CurrentJob and "POST_RUN_SIGNATURE" or completeRun()
end

--------------------------------------------------------------------------------------------
-- Steps: request code, the function that opens it, and result code -> next step
--------------------------------------------------------------------------------------------

local function step(name, code, open, results)
  STEPS[name] = { code = code, open = open, results = results }
  stepNames[code] = name
end

step("LOGIN", 1, openLogin, {
  [2039] = login,                           -- user and branch chosen
})
step("VEHICLE", 2, openVehicleConfirmation, {
  [2006] = vehicleConfirmed,
  [2074] = "LOGIN",                         -- back
})
step("FETCH_LIST", 3, fetchRunsheetList, {})
step("RUNSHEETS", 4, openRunsheetSelection, {
  [2099] = runsheetChosen("FETCH_RUNSHEET"), -- continue
  [2009] = runsheetChosen("RUN_PREVIEW"),    -- view run
  [2090] = "FETCH_LIST",                     -- refresh
  [3007] = "VEHICLE",                        -- back
})
step("RUN_PREVIEW", 5, openViewRun, {
  [2009] = "FETCH_RUNSHEET",                -- start this runsheet
  [2068] = "JOBS",                          -- view items
  [2038] = leaveRunsheet,                   -- back
})
step("FETCH_RUNSHEET", 6, fetchRunsheet, {})
step("TRAILERS", 7, openTrailerSelection, {
  [2114] = "ARRIVAL",
  [2115] = leaveRunsheet,
})
step("ARRIVAL", 8, openArrivalTime, {
  [2112] = loadStarted,
  [2113] = "TRAILERS",
})
step("ODOMETER", 9, openOdometerEntry, {
  [2069] = odometerEntered,
  [2079] = "ARRIVAL",
})
step("VERIFY_LOAD", 10, openVerifyLoad, {
  [2077] = loadVerified,
  [2076] = "ODOMETER",
})
step("CHEP", 11, openConfirmChepPallets, {
  [2044] = chepConfirmed,
})
step("RUN_START", 12, openViewRun, {
  [2009] = "CONFIRM_START",                 -- start run
  [2068] = "JOBS",                          -- view items
  [2010] = "CHEP",                          -- back
})
step("CONFIRM_START", 13, function()
  openDialog({ type = "confirm", title = "Confirmation", message = "Are you sure you want to start this runsheet?" })
end, {
  [2001] = "RUN",
  [2002] = "RUN_START",
})
step("RUN", 14, openViewRun, {
  [2011] = jobChosen,                       -- next job
  [2012] = "JOBS",                          -- view all
  [2060] = "ADHOC",
  [2008] = "HOME",                          -- home, or no jobs left
})
step("JOBS", 15, openViewJobs, {
  [2043] = back,
})
step("JOB", 16, openViewJob, {
  [2016] = "RUN",                           -- back
  [2018] = "JOB_NOTES",
  [2092] = jobStatus("ARRIVED"),            -- arrive
  [2019] = jobStatus("STARTED"),            -- start unloading
  [2024] = jobStatus("STARTED"),            -- continue a held job
  [2050] = "CAMERA",                        -- take photo
  [2047] = "SIGNATURE",
  [2058] = "NON_DELIVERY",
  [MORE] = "JOB_MORE",
  [2023] = "CONFIRM_FINISH_JOB",            -- finish job (proof of delivery checked)
})
step("JOB_NOTES", 17, openNotes, {
  [2027] = "JOB",                           -- back
  [2028] = "JOB",                           -- acknowledged
})
step("CAMERA", 18, function() openCamera("PHOTO") end, {
  [2052] = photosDone,                      -- accept
  [2051] = photosDone,                      -- cancel
  [2053] = photoNotesOpened,                -- notes
})
step("PHOTO_NOTES", 19, openAttachmentNotes, {
  [2054] = photoNotesDone,                  -- accept
  [2055] = photoNotesDone,                  -- cancel
})
step("SIGNATURE", 20, function() openSignature(nil) end, {
  [2049] = "JOB",                           -- signed
  [2048] = "JOB",                           -- back
})
step("NON_DELIVERY", 21, openNonDelivery, {
  [2059] = notDelivered,
  [2057] = "JOB",                           -- back
})
step("JOB_MORE", 22, function()
  openDialog({ type = "multiple.choice", title = "More",
    ["action.texts"] = "Delay,Heating,Bins,Time on site,Temperature,Hold" })
end, {
  [10001] = "DEMURRAGE",
  [10002] = "HEATING",
  [10003] = "BINS",
  [10004] = "TIME",
  [10005] = "TEMPERATURE",
  [10006] = "HOLD",
  [2002] = "JOB",                           -- cancel
})
step("HOLD", 23, function() openInputDialog("Hold", "Reason") end, {
  [2001] = jobHeld,
  [2002] = "JOB",
})
step("DEMURRAGE", 24, openDemurrage, {
  [2036] = delayEntered,
  [2035] = "JOB",
})
step("HEATING", 25, openHeatingCirculation, {
  [2034] = heatingEntered,
  [2033] = "JOB",
})
step("BINS", 26, openBins, {
  [2106] = binsDeclared,
  [2107] = binsPhoto,
})
step("BINS_CAMERA", 27, function() openCamera("BINS") end, {
  [2052] = "BINS",
  [2051] = "BINS",
})
step("TIME", 28, openTimeDurationPicker, {
  [2094] = timeEntered,
  [2095] = "JOB",
})
step("TEMPERATURE", 29, function() openNumberEntry("Temperature", "C") end, {
  [2032] = temperatureEntered,
  [2031] = "JOB",
})
step("CONFIRM_FINISH_JOB", 30, function()
  openDialog({ type = "confirm", title = "Confirmation", message = "Are you sure you want to finish this job?" })
end, {
  [2001] = jobCompleted,
  [2002] = "JOB",
})
step("ADHOC", 31, openAdhocTask, {
  [2061] = adhocDone,
  [2062] = back,
})
step("HOME", 32, openHome, {
  [2015] = homeReturn,                      -- back to the run, or the runsheet list
  [2014] = "CONFIRM_FINISH_RUN",            -- finish (all jobs done)
  [2080] = "ADHOC",
  [2013] = logout,
})
step("CONFIRM_FINISH_RUN", 33, function()
  openDialog({ type = "confirm", title = "Confirmation", message = "Are you sure you want to finish this runsheet?" })
end, {
  [2001] = "POST_RUN",
  [2002] = "HOME",
})
step("POST_RUN", 34, openPostRun, {
  [2065] = postRunDone,
  [2066] = "HOME",
})
step("POST_RUN_SIGNATURE", 35, function() openSignature("true") end, {
  [2111] = completeRun,
  [2110] = "POST_RUN",
})

-- Makes name the current step and opens it.
go = function(name)
  if name ~= state.CurrentStep then
    set("PreviousStep", state.CurrentStep)
    set("CurrentStep", name)
  end
  STEPS[name].open()
end

--------------------------------------------------------------------------------------------
-- Called by WorkflowEngine
--------------------------------------------------------------------------------------------

function onCreate()
  workflowAPI:setLoginRequired(true)
  state = workflowAPI:restoreGlobalWorkflowState()
end

function onResume()
  go(STEPS[state.CurrentStep or ""] and state.CurrentStep or "LOGIN")
end

function onActivityResult(requestCode, resultCode, data)
  if resultCode == RESULT_HOME_PRESSED or resultCode == RESULT_EXIT then return end
  local current = STEPS[stepNames[requestCode]]
  local nextStep = current and current.results[resultCode]
  if type(nextStep) == "function" then nextStep = nextStep(data) end
  go(STEPS[nextStep or ""] and nextStep or STEPS[state.CurrentStep or ""] and state.CurrentStep or "LOGIN")
end

-- A runsheet update of the current runsheet; the screens' resume/pause, location, ETA and timer
-- broadcasts need nothing from this workflow.
function onReceive(intent)
  if extra(intent, "receive.action") == "update.run" and state.CurrentRunsheet
      and extra(intent, "runsheet.id") == state.CurrentRunsheet then
    updateRun()
  end
end

function onDestroy()
end
