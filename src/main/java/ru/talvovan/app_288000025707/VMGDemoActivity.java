/*
 * Lists the public fields of VmgResourceIds whose names begin with "vmg_" and shows those names
 * through a VmgDemoAdapter. Two buttons change the adapter's scale by 10 up or down and show the
 * result as a whole percentage.
 */
package ru.talvovan.app_288000025707;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.VmgDemoAdapter;
import app.contacts.VmgResourceIds;
import app.contacts.ui.AppLog;
import app.contacts.ui.ListStyles;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class VMGDemoActivity extends BaseActivity implements View.OnClickListener
{

	private TextView currentValueView;

	private VmgDemoAdapter vmgAdapter;

	/**
	 * getFields returns public fields only, inherited ones included, in no guaranteed order. Any
	 * field without the "vmg_" prefix is skipped, and an exception on one field is logged without
	 * stopping the loop.
	 */
	private ArrayList<String> listVmgFields ()
	{
		final ArrayList<String> vmgFields = new ArrayList<String>();
		final Field[] fields = VmgResourceIds.class.getFields();

		for (Field field : fields) {
			try {
				final String fieldName = field.getName();

				if (fieldName == null) continue;
				if (fieldName.startsWith("vmg_") == false) continue;

				vmgFields.add(fieldName);
			} catch (Exception ex) {
				AppLog.logException(ex);
			}
		}

		return vmgFields;
	}

	@Override
	public void invalidateActionBarForActivity ()
	{
		super.invalidateActionBarForActivity();

		setActionBarTitle("VMG-ресурсы");

		updateActionBar();
	}

	@Override
	public void onClick (View btn)
	{
		switch (btn.getId()) {
			case R.id.vmgDemoBtnInc:
				vmgAdapter.adjustScale(10.0F);
				// The scale is read after adjustScale, so the label shows the new value: 110.0
				// prints as "110%".
				currentValueView.setText(String.format("%.0f%%", vmgAdapter.scale));
				break;
			case R.id.vmgDemoBtnDec:
				vmgAdapter.adjustScale(-10.0F);
				currentValueView.setText(String.format("%.0f%%", vmgAdapter.scale));
				break;
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vmg_demo);

		currentValueView = (TextView) findViewById(R.id.vmgDemoCurrValue);
		Button btnInc = (Button) findViewById(R.id.vmgDemoBtnInc);
		Button btnDec = (Button) findViewById(R.id.vmgDemoBtnDec);

		btnInc.setOnClickListener(this);
		btnDec.setOnClickListener(this);

		ListView ui = (ListView) findViewById(R.id.vmgDemoListView);
		ListStyles.apply(ui, this, true);

		final ArrayList<String> vmgFields = listVmgFields();

		vmgAdapter = new VmgDemoAdapter(this, vmgFields);
		ui.setAdapter(vmgAdapter);
	}
}
