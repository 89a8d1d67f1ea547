/*
 * Defines what PartnerFeedComponent needs from each feed type: a GUI, startup calls (startProcess
 * for new entries, makeInitialRequests for restored ones), a selection hook, map position and
 * component, and filling a payload for saving.
 */
package com.seltanex.commandcenter;

import com.seltanex.solarnet.PartnerFeedInstancePayload;

import java.awt.Component;

import javax.swing.Icon;

import org.jxmapviewer.viewer.GeoPosition;

public interface PartnerFeedProvider {
Component createGui();

void makeInitialRequests();

void startProcess();

void setSelected();

boolean isSelected();

GeoPosition getNominalPosition();

String getName();

GeoPosition getEscapeVector();

AbstractMapComponent getSmartZoneMapComponent();

void populateMessage(PartnerFeedInstancePayload payload);

boolean shouldShowUnit();

public Icon getIcon();

public boolean hasUnsavedChanges();

String getSensorId();

public void setSavePointData(PartnerFeedInstancePayload msg);

void setRefresh(Object msg);
}
