/*
 * A full-screen dialog for setting a gesture pattern in two draws on a LockPatternView. The first
 * accepted draw, of at least four cells, is kept in string form in firstPattern. The next draw is
 * compared with it: a match shows a success toast and calls savePattern, and a mismatch puts the
 * view in Wrong mode. An empty firstPattern marks the first-draw stage.
 */
package org.syvarel.hybridx.views;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.syvarel.hybridx.R;
import org.syvarel.hybridx.views.lockpattern.LockPatternView;
import org.syvarel.hybridx.views.lockpattern.PatternUtils;

public class GestureDialog extends DialogFragment {
    private TextView remindText,wrongTips;
    private LockPatternView lockPatternView;
    /**
     * Never reset in this class, so after a mismatch every later draw is still compared with the
     * first pattern.
     */
    private String firstPattern = "";

    @Override
    public void onResume() {
        // The window attributes are changed before super.onResume so that the dialog fills the
        // screen; getDialog() is non-null only while the fragment is shown as a dialog.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
     }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_gesture, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        getArguments().getString("tittle");
        remindText = view.findViewById(R.id.remind);
        wrongTips = view.findViewById(R.id.wrong_tips);
        lockPatternView = view.findViewById(R.id.lpv_lock);
        // Turns off vibration while drawing.
        lockPatternView.setTactileFeedbackEnabled(false);
        lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            @Override
            public void onPatternStart() {
                wrongTips.setVisibility(View.INVISIBLE);
                remindText.setText("开始绘制");
            }

            @Override
            public void onPatternCleared() {
                remindText.setText("清除");
                wrongTips.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                if (firstPattern.equals("")) {
                    // For example, a three-cell draw is rejected: the tip shows, the view is
                    // cleared and firstPattern stays empty, so the next draw is treated as a first
                    // draw again. A four-cell draw is accepted.
                    if (pattern.size() < 4) {
                        wrongTips.setVisibility(View.VISIBLE);
                        wrongTips.setText("手势密码至少需要连接4个点");
                        lockPatternView.clearPattern();
                        remindText.setText("请重新绘制");
                    } else {
                        firstPattern = PatternUtils.patternToString(pattern);
                        remindText.setText("再次绘制解锁图案");
                        lockPatternView.clearPattern();
                    }
                } else {
                    // The two draws are compared through the string form made by PatternUtils, not
                    // cell by cell.
                    String newPattern = PatternUtils.patternToString(pattern);
                    if (firstPattern.equals(newPattern)) {
                        remindText.setText("设置成功");
                        Toast toast = Toast.makeText(GestureDialog.this.getContext(), " ✓ 设置成功", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        wrongTips.setVisibility(View.INVISIBLE);
                        savePattern(firstPattern);
                    } else {
                        // The mismatched draw is not cleared here, so it stays on screen in Wrong
                        // mode until the user draws again.
                        lockPatternView.setClickable(false);
                        remindText.setText("重新设置手势");
                        wrongTips.setVisibility(View.VISIBLE);
                        wrongTips.setText("与上次绘制不一致,请重新绘制");
                        lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    }
                }
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    private void savePattern(String pattern){
        // The pattern is not persisted.
    }
}
