package com.seltanex.commandcenter;
public abstract class PowerUnitPage<T extends PowerUnit> extends javax.swing.JPanel implements ControlCenterTab { }
