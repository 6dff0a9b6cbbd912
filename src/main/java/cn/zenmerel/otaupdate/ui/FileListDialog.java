package cn.zenmerel.otaupdate.ui;

import androidx.fragment.app.DialogFragment;

/**
 * The update screen's dialog type; the 010 and 060 screens use its name as their dialogs' tag.
 */
public class FileListDialog extends DialogFragment {
}
