// Stand-in for MPAndroidChart's RadarData (com.github.mikephil.charting.data): the data sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

public class RadarData {

    private final List<IRadarDataSet> dataSets;

    /**
     * Only keeps the list; MPAndroidChart also works out the range of the entries' values here.
     */
    public RadarData(List<IRadarDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<IRadarDataSet> getDataSets() {
        return dataSets;
    }
}
