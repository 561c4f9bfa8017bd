/*
 * Callback that receives a volunteer's user id with the chosen menu Action.
 */
package org.galdarix.view;

public interface HelpVolunteerOperateItemClickListener {
    
    public void doAction(Long userId, HelpVolunteerOperatePopupWindow.Action action);
}
