/*
 * Builds a fixed-size dialog asking whether to open the named user's wireless disk, with a
 * checkbox to remember the choice; the constructor only lays it out, so a caller must make it
 * visible.
 */
package com.soldetra.soldetra.wirelessdisk;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class ConfirmDialog extends JDialog {
    private final int DEFAULT_DIALOG_WIDTH = 300;          //默认宽度
    private final int DEFAULT_DIALOG_HEIGHT = 250;         //默认高度
    /**
     * Mirrors the checkbox and is kept in sync by the item listener below; it starts false, which
     * is also the checkbox's initial state.
     */
    private boolean isRememberChoice = false;

    private DiskFrame parentFrame;

    public ConfirmDialog(String nick) {
        setIconImage(null);
        setTitle("发现无线优盘接入");
        setSize(DEFAULT_DIALOG_WIDTH, DEFAULT_DIALOG_HEIGHT);
        setResizable(false);
        setLocationRelativeTo(getOwner());

        // Zero rows and one column let the grid add a new full-width row for each component added.
        GridLayout gridLayout = new GridLayout(0, 1);
        setLayout(gridLayout);
        Border emptyBorder = BorderFactory.createEmptyBorder(0, 5, 0, 0);
        JPanel msgPanel = new JPanel();
        msgPanel.setLayout(new GridLayout(0, 1));
        JLabel msgLabel = new JLabel("是否打开"+ nick +"的无线优盘?");
        msgLabel.setHorizontalAlignment(SwingConstants.LEFT);
        msgPanel.add(msgLabel);

        JCheckBox rememberCheckbox = new JCheckBox("记住我的选择");
        rememberCheckbox.setSelected(isRememberChoice);
        rememberCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                JCheckBox jCheckBox = (JCheckBox) e.getSource();
                ConfirmDialog.this.isRememberChoice = jCheckBox.isSelected();
            }
        });
        msgPanel.add(rememberCheckbox);
        getContentPane().add(msgPanel);
    }
}
