/*
 * Maps workbench objects to icon image paths under /themes/icon. Lookup by id goes through
 * ObjectManager's cache, and lookup by node pulls out the program subtype when the node is a
 * program. Both end in the numeric switch, which falls back to the generic folder icon for any
 * code it does not list.
 */
package com.drariria.workbench;

import com.drariria.workbench.program.ProgramType;

public class ObjectIcon {
    public static String iconPath = "/themes/icon";

    /**
     * Resolves the id through ObjectManager, which may load the node from the database on a cache
     * miss; an id that still cannot be found gets the generic folder icon.
     */
    public static String getIcon(String objectId) {
        ObjectNode node = ObjectManager.getObject(objectId);
        if (node == null)
            return "/themes/icon/all/folder.gif";
        // Found nodes go through the node overload, so a program node still gets the icon of its
        // own program type.
        return getIcon(node);
    }

    public static String getIcon(ObjectNode node) {
        // Only program nodes carry a subtype, and the cast expects every node of this type to be a
        // ProgramNode. Other types pass null as the subtype.
        if (node.getType() == ObjectType.PROGRAM) {
            ProgramNode pnode = (ProgramNode) node;
            return getIcon(node.getType(), pnode.getProgramType());
        } else
            return getIcon(node.getType(), null);
    }

    /**
     * Both overloads end here. The subtype is read only for code 7 and is ignored for every other
     * code. A code that is not listed, for example 3, 6 or 29 through 31, keeps the folder default
     * that is set before the switch.
     */
    public static String getIcon(int objecttype, Object subtype) {
        String icon = "/themes/icon/all/folder.gif";
        switch (objecttype) {
            case 0:
                icon = "/themes/icon/xp/dhd.gif";
                break;
            case 1:
                icon = "/themes/icon/xp/spzl.gif";
                break;
            case 2: //表
                icon = "/themes/icon/xp/table.gif";
                break;
            case 4: //视图
                icon = "/themes/icon/xp/view.gif";
                break;
            case 5: //报表
                icon = "/themes/icon/xp/report.gif";
                break;
            case 7: //程序
                // A ProgramType supplies its own icon path. Null or any other subtype gets the
                // plain page icon, so getIcon(7, null) returns page.gif.
                if (subtype instanceof ProgramType) {
                    ProgramType p = (ProgramType) subtype;
                    icon = p.getIcon();
                } else
                    icon = "/themes/icon/all/page.gif";
                break;
            case 8:
                icon = "/themes/icon/xp/bat.gif";
                break;
            case 9:
                icon = "/themes/icon/xp/chart1.gif";
                break;
            case 10:
                icon = "/themes/icon/xp/view.gif";
                break;
            case 11:
                icon = "/themes/icon/all/map.gif";
                break;
            case 12:
                icon = "/themes/icon/xp/folder1.gif";
                break;
            case 13:
                icon = "/themes/icon/xp/layer.gif";
                break;
            case 14:
                icon = "/themes/icon/all/tag_blue.gif";
                break;
            case 15:
                icon = "/themes/icon/program/wbk.gif";
                break;
            case 16:
                icon = "/themes/icon/common/workflow1.gif";
                break;
            case 17:
                icon = "/themes/icon/xp/act.gif";
                break;
            case 18:
                icon = "/themes/icon/xp/tm.gif";
                break;
            case 19:
                icon = "/themes/icon/xp/folder6.gif";
                break;
            case 20:
                icon = "/themes/icon/xp/report1.gif";
                break;
            case 21:
                icon = "/themes/icon/all/layout_content.gif";
                break;
            // Codes 22 through 27 each map to the same frame icon in separate cases, so changing
            // one case leaves the others as they are.
            case 22:
                icon = "/themes/icon/xp/frame.gif";
                break;
            case 23:
                icon = "/themes/icon/xp/frame.gif";
                break;
            case 24:
                icon = "/themes/icon/xp/frame.gif";
                break;
            case 25:
                icon = "/themes/icon/xp/frame.gif";
                break;
            case 26:
                icon = "/themes/icon/xp/frame.gif";
                break;
            case 27:
                icon = "/themes/icon/xp/frame.gif";
                break;
            // Code 28 shares the layout_content icon with code 21.
            case 28:
                icon = "/themes/icon/all/layout_content.gif";
                break;
            case 32:
                icon = "/themes/icon/xp/folder2.gif";
                break;
            case 33:
                icon = "/themes/icon/all/arrow_in.gif";
                break;
            case 34:
                icon = "/themes/icon/all/basket.gif";
                break;
            case 35:
                icon = "/themes/icon/all/magnifier_zoom_in.gif";
                break;
            case 36:
                icon = "/themes/icon/all/folder_explore.gif";
                break;
            case 37:
                icon = "/themes/icon/database/editor_commit.gif";
                break;
            case 40:
                icon = "/themes/icon/all/folder_bell.gif";
                break;
            case 41:
                icon = "/themes/icon/all/folder_go.gif";
                break;
            case 42:
                icon = "/themes/icon/all/page_world.gif";
                break;
            case 43:
                icon = "/themes/icon/all/folder_wrench.gif";
                break;
            case 44:
                icon = "/themes/icon/all/folder_brick.gif";
                break;
            case 45:
                icon = "/themes/icon/all/folder_palette.gif";
                break;
            case 46:
                icon = "/themes/icon/all/folder_picture.gif";
                break;
            // An unlisted code returns the folder path set above rather than null.
            default:
                break;
        }

        return icon;
    }
}
