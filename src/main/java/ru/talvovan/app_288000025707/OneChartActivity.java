/*
 * Holds a chart id, tag and last date, saves only the id under "CHART_ID_TAG", and reports the id
 * and last date in describeState; taps do nothing.
 */
package ru.talvovan.app_288000025707;

import android.os.Bundle;
import android.view.View;

import app.contacts.ui.BundleUtils;

public class OneChartActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Nothing in this class assigns these three fields after construction, so describeState
     * reports their initial values.
     */
    private int chartId = -1;
    private String chartTag = "";
    private int lastDate = 0;

    public OneChartActivity()
    {
        super();
    }

    @Override
    public void onClick(View view)
    {
        return;
    }

    @Override
    public void saveState(Bundle outState)
    {
        if (outState == null)
        {
            return;
        }

        try
        {
            BundleUtils.putInt(outState, "CHART_ID_TAG", chartId);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public String describeState()
    {
        return String.format("OneChartActivity:id=%d;lastDate=%d", chartId, lastDate);
    }
}
