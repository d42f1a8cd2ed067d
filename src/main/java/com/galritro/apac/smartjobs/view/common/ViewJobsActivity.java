/*
 * Shows one runsheet's jobs, minus cancelled and depot jobs, as a scrolling list, and returns a
 * result to the caller when the back button is pressed. onCreate finds the runsheet id, sets the
 * header and title, loads the jobs and gives them to JobsAdapter. If it finds no runsheet or no
 * jobs, it calls onClick with the back button straight away, so nothing is listed. Each row is
 * bound by JobsViewHolder, which builds styled text from the job's customer, its address (looked
 * up through stop, location and address records), its items and its notes. The "mode" extra and
 * two boolean-string extras decide how much each row shows.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Address;
import com.galritro.apac.smartjobs.model.Item;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobItem;
import com.galritro.apac.smartjobs.model.Location;
import com.galritro.apac.smartjobs.model.Runsheet;
import com.galritro.apac.smartjobs.model.RunsheetAttribute;
import com.galritro.apac.smartjobs.model.Stop;
import com.galritro.apac.smartjobs.model.UnitOfMeasure;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;
import com.galritro.apac.smartjobs.view.common.components.JobListItemDecorator;

import java.util.List;

import timber.log.Timber;

public class ViewJobsActivity extends BaseActivity implements View.OnClickListener{
	
	private Button backBtn;
	
	/**
	 * Comes from the "mode" extra and defaults to "mode_standard". Only "mode_detailed" changes
	 * the output: full item details, row numbers and notes-icon handling.
	 */
	private String mode;
	
	private RecyclerView jobsList;
	private TextView header;
	
	private Runsheet currentRunsheet;
	
	private Dao<Runsheet> runsheetDao;
	private Dao<Job> jobDao;
	private Dao<Stop> stopDao;
	private Dao<Location> locDao;
	private Dao<Address> addrDao;
	private Dao<JobItem> jobItemDao;
	private Dao<Item> itemDao;
	
	
	private Intent intent;

	/**
	 * Label used in the header and the title. The RUNSHEET_TEXT extra overrides it.
	 */
	String runsheetText = "Runsheet";
	String jobText = "Job";

	/**
	 * When true, the notes icon is shown or hidden per job even outside detailed mode.
	 */
	private boolean showNotesIcon;
	
	/**
	 * When true, the location text adds the order number after the customer order number.
	 */
	private boolean showBothCustAndOrder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_jobs);
		
		jobsList = (RecyclerView) findViewById(R.id.job_item_recycler_view);

		
		header = (TextView) findViewById(R.id.tv_dialog_header);
		backBtn    = addBottomNavBtn("left", getString(R.string.btn_txt_back), "button.style.red", true, this);

		runsheetDao = SmartJobsDao.find(Runsheet.class);
		jobDao      = SmartJobsDao.find(Job.class);
		stopDao     = SmartJobsDao.find(Stop.class);
		locDao      = SmartJobsDao.find(Location.class);
		addrDao     = SmartJobsDao.find(Address.class);
		jobItemDao  = SmartJobsDao.find(JobItem.class);
		itemDao     = SmartJobsDao.find(Item.class);
		
		intent = getIntent();
		
		mode = intent.getStringExtra("mode");
		if (mode == null) {
			mode = "mode_standard";
		}

		// An id in the intent wins. The stored CurrentRunsheet workflow value is read only when
		// the intent has none, and only its first matching row is used.
		String rsId = intent.getStringExtra("runsheet.id");
		if (rsId == null) {
			// Read current runsheet id from workflow state.
			List<WorkflowState> wfStates = SmartJobsDao.find(WorkflowState.class)
					.get("key = ?", "CurrentRunsheet");
			if (wfStates != null && wfStates.size() > 0) {
				rsId = wfStates.get(0).getValue();
			}
		}
		
		if(getIntent().hasExtra("JOB_TEXT")){
			jobText = getIntent().getStringExtra("JOB_TEXT");
		}
		
		if(getIntent().hasExtra("RUNSHEET_TEXT")){
			runsheetText = getIntent().getStringExtra("RUNSHEET_TEXT");
		}
		
		if(getIntent().hasExtra("view.jobs.show.both.cust.and.order")){
			// Boolean.parseBoolean is true only for "true" in any case. A missing string, or a
			// boolean put in as a non-string extra, reads as null and so gives false.
			showBothCustAndOrder = Boolean.parseBoolean(getIntent().getStringExtra("view.jobs.show.both.cust.and.order"));
		}
		
		if(getIntent().hasExtra("SHOW_NOTES_ICON")){
			showNotesIcon = Boolean.parseBoolean(getIntent().getStringExtra("SHOW_NOTES_ICON"));
		}

		if (rsId != null) {
			currentRunsheet = runsheetDao.findById(rsId);
		}

		if(currentRunsheet != null) {
			// The display id prefers the runsheet's shipmentId attribute, then its external id,
			// and finally the raw runsheet id.
			final List<RunsheetAttribute> rsAttList = SmartJobsDao.find(RunsheetAttribute.class)
					.get("key = ? and runsheetId = ?", "shipmentId", rsId);
			String shipmentId = null;
			if (rsAttList != null && rsAttList.size() > 0) {
				shipmentId = rsAttList.get(0).getValue();
			}

			if (shipmentId == null) {
				shipmentId = currentRunsheet.getExternalId();
			}
			
			if (header != null) {
				// For example, with runsheetText "Runsheet" and shipmentId "S12", the header reads
				// "Runsheet #S12".
				header.setText(new StringBuilder().append(runsheetText).append(" #").append(((shipmentId!=null)?shipmentId:rsId)).toString());
			}

			String viewJobsTitle = getString(R.string.view_jobs_title, runsheetText, (shipmentId != null) ? shipmentId : rsId);
			setTitle(viewJobsTitle);

			// The query already drops cancelled and DEPOT jobs. The depot branch in bindData is
			// therefore reached only by other non-DELIVERY, non-PICKUP types.
			final List<Job> jobs = jobDao.get("runsheetId = ? AND status <> 'CANCELLED' AND type <> 'DEPOT'", rsId);

			if (jobs != null && jobs.size() > 0) {
				final JobListItemDecorator itemDecorator = new JobListItemDecorator(this);
				jobsList.addItemDecoration(itemDecorator);
				jobsList.setAdapter(new JobsAdapter(jobs));
				// Returning here skips the onClick below. Only a missing runsheet or an empty job
				// list falls through to it.
				return;
			}
		}

		// Sends the back result at once rather than showing an empty list.
		onClick(backBtn);
	}
	
	@Override
	public void onClick(View v){
		
		// Copies the launching intent, so all of its extras go back with the result along with the
		// runsheet id and hide_startrun.
		Intent intent = new Intent(this.intent);
		
		if(v == backBtn){
			if (currentRunsheet != null) {
				intent.putExtra("runsheet.id", String.valueOf(currentRunsheet.getId()));
			}
			intent.putExtra("hide_startrun", getIntent().getStringExtra("hide_startrun"));
			finishWithResult(2043, intent);
		}
	}
	
	/**
	 * Generates a formatted string which summarises the given <code>item</code>.
	 */
	private CharSequence formatItem(Item item) {
		
		SpannableStringBuilder sb = new SpannableStringBuilder();
		
		// Outside detailed mode, an item is shown only as "#ID " followed by its item id.
		if (!mode.equals("mode_detailed")) {			
			sb.append("#ID " + item.getItemId());		
			return sb;
		}
		
		int start = 0;
		if (!Utils.isEmpty(item.getDescription()) || !Utils.isEmpty(item.getCommodity())) {
			// For example, description "Milk" and commodity "Dairy" give "Milk Dairy". A commodity
			// with no description gives " Dairy", with a leading space.
			String desc = (Utils.isEmpty(item.getDescription()) ? "" : item.getDescription()) + (Utils.isEmpty(item.getCommodity()) ? "" : (" " + item.getCommodity()));
			sb.append(desc);
			sb.setSpan(new StyleSpan(Typeface.BOLD), start, start+desc.length(), 0);

			sb.setSpan(new ForegroundColorSpan(Color.WHITE), start, start+desc.length(), 0);
			
			sb.append("\n");
			// start holds the offset where the next bold label begins; the extra 1 skips the
			// newline.
			start += desc.length() + 1;
		}
		
		// Temperature is shown only when it is positive and has a unit, so zero or negative
		// readings are left out.
		if (item.getTemperature() > 0 && item.getTemperatureUom() != null) {
			final CharSequence temperature = formatTemperature(item.getTemperature(), item.getTemperatureUom());
			sb.append(getString(R.string.temperature)).append(temperature);
			sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + 11, 0); // label is assumed to be 11 chars
			start += 11 + temperature.length() + 1;
			sb.append("\n");
			start ++;
		}
		
		final CharSequence quantity = formatQuantity(item.getQuantity(), item.getWeight(), item.getWeightUom());
		sb.append(getString(R.string.ordered)).append(quantity);
		sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + 7, 0); // label is assumed to be 7 chars
		start += 7 + quantity.length();
		
		return sb;
	}
	
	/**
	 * Quantities above 1000 with a "KG" unit (matched in any case) are shown in the "TM" unit,
	 * divided by 1000; for example, 2500 becomes "2.5 " plus the TM description, and the weight is
	 * ignored. Otherwise 3 of 2.0 KG gives "3.0X 2.0 " plus the KG description.
	 */
	private CharSequence formatQuantity(double quantity, double weight, String weightUom) {
		
		if (quantity > 1000 && "KG".equalsIgnoreCase(weightUom)) {
			return (quantity / 1000) + " " + UnitOfMeasure.getDescription("TM");
		} else {
			return (quantity + "X " + weight + " " + UnitOfMeasure.getDescription(weightUom));
		}
	}
	
	private CharSequence formatTemperature(double temperature, String uom) {
		return temperature + " " + UnitOfMeasure.getDescription(uom);
	}
	
	private CharSequence formatSummary(Job job) {
		
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(job.getCustomerName());
		sb.setSpan(new StyleSpan(Typeface.BOLD), 0, job.getCustomerName().length(), 0);
		
		sb.append("\n").append(formatLocation(job));
		sb.append("\n");
		
		if (!Utils.isBlank(job.getContactName())) {
			sb.append(getString(R.string.contact, job.getContactName()));
			if (job.getContactNumber() != null) {
				sb.append(" ").append(job.getContactNumber());
			}
		}
		
		// Job items, and each item in turn, are read through the DAOs every time a row is bound.
		List<JobItem> jobItems = jobItemDao.get("jobId = ?", job.getId()+"");
		
		for(JobItem jobItem : jobItems) {
			
			// Each item goes on its own line after the contact line.
			sb.append("\n").append(formatItem(itemDao.findById(jobItem.getItemId()+"")));
		}
		
		if (job.getNotes() != null) {
			// A blank line separates the notes from the item lines.
			sb.append("\n\n").append(getString(R.string.job_notes) + job.getNotes());
		}
		
		return sb;
	}
	
	/**
	 * Follows the job through stop, then location, then address. Number, street, suburb, state and
	 * postcode are joined with two spaces, except that the postcode starts a new line. For
	 * example, "12", "High St", "Town", "VIC", "3000" gives "12  High St  Town  VIC\n3000". With
	 * no address the location name is used. If a lookup fails, a warning is logged and only the
	 * order numbers below are added.
	 */
	private CharSequence formatLocation(Job job) {
		
		SpannableStringBuilder sb = new SpannableStringBuilder();
		
		Stop stop = stopDao.findById(job.getStopId()+"");
		if (stop != null) {
			
			Location loc = locDao.findById(stop.getLocationId()+"");
			if (loc != null) {
				
				Address addr = addrDao.findById(loc.getAddressId()+"");
				if (addr != null) {
					if (!Utils.isEmpty(addr.getNumber())) {
						sb.append((sb.length() > 0 ? "\n" : "")).append(addr.getNumber());
					}
					if (!Utils.isEmpty(addr.getStreet())) {
						sb.append((sb.length() > 0 ? "  " : "")).append(addr.getStreet());
					}
					if (!Utils.isEmpty(addr.getSuburb())) {
						sb.append((sb.length() > 0 ? "  " : "")).append(addr.getSuburb());
					}
					if (!Utils.isEmpty(addr.getState())) {
						sb.append((sb.length() > 0 ? "  " : "")).append(addr.getState());
					}
					if (!Utils.isEmpty(addr.getPostcode())) {
						sb.append((sb.length() > 0 ? "\n" : "")).append(addr.getPostcode());
					}
				} else if (!Utils.isEmpty(loc.getName())) {
					sb.append((sb.length() > 0 ? "\n" : "")).append(loc.getName());
				} else {
					Timber.w("Failed to locate address/location information for job %s", job.getId());
				}
			} else {
				Timber.w("Failed to locate location information for job %s", job.getId());
			}
			
		} else {
			Timber.w("Failed to locate stop information for job %s", job.getId());
		}
		
		if(showBothCustAndOrder){
			if (!Utils.isEmpty(job.getCustomerOrderNumber())) {
				sb.append(getString(R.string.location_customer)).append(job.getCustomerOrderNumber());
			}
			
			if (!Utils.isEmpty(job.getOrderNumber())) {
				sb.append(getString(R.string.location_order)).append(job.getOrderNumber());
			}
		} else {
			// only the customer order number is shown, if there is one
			if (!Utils.isEmpty(job.getCustomerOrderNumber())) {
				sb.append(getString(R.string.location_customer)).append(job.getCustomerOrderNumber());
			}
		}
		
		return sb;
	}

	/**
	 * Holds one row's number, summary text and notes icon, and fills them from a Job in bindData.
	 */
	private class JobsViewHolder extends RecyclerView.ViewHolder {
		TextView jobSummary;
		TextView index;
		ImageView notesImg;

		private JobsViewHolder(View itemView) {
			super(itemView);
			index = (TextView) itemView.findViewById(R.id.item_number);
			jobSummary = (TextView) itemView.findViewById(R.id.lbl_summary);
			notesImg = (ImageView) itemView.findViewById(R.id.notes_icon);
		}

		private void bindData(Job job) {

			Timber.i("Layout job %s type %s", job.getId(), job.getType().toString());
			// Starts as true; only DELIVERY and PICKUP jobs clear it and get the full summary.
			// Other types show just their type name.
			boolean isDepotWorkflow = true;

			// Outside detailed mode, and with showNotesIcon off, the icon keeps whatever
			// visibility the layout gives it.
			if(mode.equals("mode_detailed") || showNotesIcon){
				if (job.getNotes() != null && job.getNotes().trim().length() > 0) {
					notesImg.setVisibility(View.VISIBLE);
				} else {
					notesImg.setVisibility(View.INVISIBLE);
				}
			}

			// depot jobs have different workflow to "normal" jobs
			if (job.getType().equals(Job.Type.DELIVERY) || job.getType().equals(Job.Type.PICKUP)) {
				isDepotWorkflow = false;
			}

			// show job index
			if (mode.equals("mode_detailed")) {
				// Adapter positions start at 0, so the first row is numbered 1.
				index.setText(String.format("%d", getAdapterPosition() + 1));
			}

			if(!isDepotWorkflow) {
				jobSummary.setText(formatSummary(job));
			}
			else {
				jobSummary.setText(job.getType().toString());
			}
		}
	}

	/**
	 * Uses the layout resource id as the view type, so onCreateViewHolder can inflate viewType
	 * directly. Every position returns the same layout, which gives a single row kind.
	 */
	private class JobsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<Job> jobs;

		public JobsAdapter(List<Job> jobs) {
			this.jobs = jobs;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			return new JobsViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final JobsViewHolder jobHolder = (JobsViewHolder) holder;
			jobHolder.bindData(jobs.get(position));
		}

		@Override
		public int getItemCount() {
			return jobs.size();
		}

		@Override
		public int getItemViewType(int position) {
			return R.layout.view_jobs_list_item;
		}
	}
}
