/*
 * Shows a job application's questions as a RecyclerView list and writes the user's answers back
 * into the same Question objects. The row layout and holder class are picked from each question's
 * type. Binding fills each row's labels and error colour from the Question's current state and
 * attaches click listeners that open dialogs. Confirming a dialog updates the Question's selected
 * answers, entered comment or error flag, then calls notifyDataSetChanged so every row rebinds
 * from that state. Choice dialogs keep pending picks in the holder's tempSelectedAnswers until OK
 * is pressed, while consent checkboxes write yes or no straight away.
 */
package com.taltenor.poslovi.fragment.jobapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.dialog.InformationDialog;
import com.taltenor.poslovi.domain.Answer;
import com.taltenor.poslovi.domain.JobApplication;
import com.taltenor.poslovi.domain.Question;
import com.taltenor.poslovi.util.Util;

import java.util.ArrayList;
import java.util.List;

public class QuestionsAnswersRecyclerViewAdapter extends RecyclerView.Adapter<QuestionsAnswersRecyclerViewAdapter.ViewHolder> {

    /**
     * Taken from the application passed in, so answers recorded through the dialogs land on the
     * Question objects that application holds.
     */
    private final List<Question> mQuestions;
    /**
     * An Activity rather than a plain Context, because it is used to build AlertDialogs, Toasts
     * and the information dialog.
     */
    private final Activity context;

    public QuestionsAnswersRecyclerViewAdapter(Activity context, JobApplication jobApplication) {
        mQuestions = jobApplication.getQuestions();
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the question's own type code, as returned by getItemViewType. OPEN questions
        // and any unlisted type reach the final branch and get the same layout and holder as
        // MULTISELECT, so onBindViewHolder has to tell them apart by type.
        if (viewType == Question.Type.MULTISELECT.type) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.questions_answers_item, parent, false);
            return new RegularViewHolder(view);
        } else if (viewType == Question.Type.SEMIOPEN.type) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.semi_open_questions_answers_item, parent, false);
            return new SemiOpenQuestionViewHolder(view);
        } else if (viewType == Question.Type.CONSENT.type) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.confirmation_checkbox, parent, false);
            return new ConsentViewHolder(view);
        } else if (viewType == Question.Type.GDPR.type) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gdpr_item, parent, false);
            return new GDPRViewHolder(view);
        } else if (viewType == Question.Type.TEXT.type) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.text_item, parent, false);
            return new TextViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.questions_answers_item, parent, false);
            return new RegularViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Passes the question's type through unchanged, so onCreateViewHolder can switch on the
        // same codes.
        return mQuestions.get(position).getType();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Set before any init method runs, because every listener and label reads the question
        // from mItem rather than from the position.
        holder.mItem = mQuestions.get(position);
        // SemiOpenQuestionViewHolder extends RegularViewHolder, so it must be tested first; if the
        // order were swapped, semi-open rows would be bound as plain select rows and lose their
        // comment field.
        if (holder instanceof SemiOpenQuestionViewHolder) {
            SemiOpenQuestionViewHolder semiOpenQuestionViewHolder = (SemiOpenQuestionViewHolder) holder;
            // Required questions get a trailing asterisk: a required question with the text Age
            // shows Age*, an optional one shows Age.
            semiOpenQuestionViewHolder.mQuestion.setText(mQuestions.get(position).getText() + (!mQuestions.get(position).getRequired() ? "" : "*"));
            initSemiOpenQuestionViewHolder(semiOpenQuestionViewHolder, position);
        } else if (holder instanceof RegularViewHolder) {
            RegularViewHolder regularViewHolder = (RegularViewHolder) holder;
            regularViewHolder.mQuestion.setText(mQuestions.get(position).getText() + (!mQuestions.get(position).getRequired() ? "" : "*"));
            // Within regular holders the question type picks the behaviour: OPEN gets a free-text
            // dialog, MULTISELECT a checkbox dialog, and any other type a single-choice dialog.
            if (regularViewHolder.mItem.getType() == Question.Type.OPEN.type) {
                initEnterAnswerViewHolder(position, regularViewHolder);
            } else if (regularViewHolder.mItem.getType() == Question.Type.MULTISELECT.type) {
                initMultiSelectAnswerViewHolder(position, regularViewHolder);
            } else {
                initSelectAnswerViewHolder(position, regularViewHolder);
            }
        } else if (holder instanceof ConsentViewHolder) {
            initConsentViewHolder((ConsentViewHolder) holder, position);
        } else if (holder instanceof GDPRViewHolder) {
            initGdprViewHolder((GDPRViewHolder) holder, position);
        } else if (holder instanceof TextViewHolder) {
            initTextViewHolder((TextViewHolder) holder, position);
        }
    }

    /**
     * Row holder for select and free-text questions. tempSelectedAnswers holds one flag per
     * answer, in the order of mItem.getAnswers(), while a choice dialog is open.
     */
    public class RegularViewHolder extends ViewHolder {
        public final TextView mQuestion;
        public final TextView mAnswer;
        public final View mSelectAnswerView;
        boolean[] tempSelectedAnswers;

        public RegularViewHolder(View view) {
            super(view);
            mQuestion = view.findViewById(R.id.question_text);
            mAnswer = view.findViewById(R.id.select_answer_label);
            mSelectAnswerView = view.findViewById(R.id.select_answer_view);
        }

        /**
         * Clears every flag but keeps the length. tempSelectedAnswers must already be set, which
         * the click listeners do before they show the dialog.
         */
        void resetTempSelectedAnswers() {
            tempSelectedAnswers = new boolean[tempSelectedAnswers.length];
        }

        /**
         * Rebuilds the question's selected list from the flags in answer order. With answers [A,
         * B, C] and flags [true, false, true], the selection becomes [A, C]. The flag array must
         * be at least as long as the answer list.
         */
        void setSelectedAnswers() {
            mItem.getSelectedAnswers().clear();
            for (int i = 0; i < mItem.getAnswers().size(); i++) {
                if (tempSelectedAnswers[i]) {
                    mItem.getSelectedAnswers().add(mItem.getAnswers().get(i));
                }
            }
        }


        @Override
        public String toString() {
            return super.toString() + " '" + mQuestion.getText() + "'";
        }
    }

    /**
     * Adds a second, free-text field to a single-choice row, for a comment that goes with the
     * chosen answer.
     */
    public class SemiOpenQuestionViewHolder extends RegularViewHolder {
        public final View mEnteredAnswerView;
        public final TextView mEnteredAnswer;

        public SemiOpenQuestionViewHolder(View view) {
            super(view);
            mEnteredAnswerView = view.findViewById(R.id.enter_answer_view);
            mEnteredAnswer = view.findViewById(R.id.enter_answer_label);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mQuestion.getText() + "'";
        }
    }

    /**
     * Consent row: a checkbox bound to the yes or no state of the question's single selected
     * answer, next to expandable text.
     */
    public class ConsentViewHolder extends ViewHolder {
        final CheckBox checkBox;
        final ReadMoreTextView txtConsent;

        public ConsentViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkbox);
            txtConsent = view.findViewById(R.id.txtConsent);
        }
    }

    public class GDPRViewHolder extends ViewHolder {
        final ReadMoreTextView text;

        public GDPRViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.text);

        }
    }

    public class TextViewHolder extends ViewHolder {
        final TextView text;

        public TextViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.text);

        }
    }


    /**
     * Base holder shared by every row type. mItem is replaced on each bind, so listeners that read
     * it always act on the question currently shown.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public Question mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mItem.getText() + "'";
        }
    }

    /**
     * The label shows the single selected answer's text, or the choose-answer prompt when nothing
     * is selected. The question title turns red while the question's error flag is set.
     */
    private void initSelectAnswerViewHolder(int position, RegularViewHolder regularViewHolder) {
        setSelectAnswerOnClickListener(regularViewHolder);
        if (!regularViewHolder.mItem.getSelectedAnswers().isEmpty()) {
            regularViewHolder.mAnswer.setText(mQuestions.get(position).getSingleSelectedAnswer().getText());
        } else {
            regularViewHolder.mAnswer.setText(R.string.choose_answer);
        }
        if (regularViewHolder.mItem.isError()) {
            regularViewHolder.mQuestion.setTextColor(Color.RED);
        } else {
            regularViewHolder.mQuestion.setTextColor(context.getResources().getColor(R.color.question_name_text_color));
        }
    }

    /**
     * Same as the single-select case, except the label lists every selected answer, joined by
     * stringifyAnswers.
     */
    private void initMultiSelectAnswerViewHolder(int position, RegularViewHolder regularViewHolder) {
        setMultiSelectAnswerOnClickListener(regularViewHolder);
        if (!regularViewHolder.mItem.getSelectedAnswers().isEmpty()) {
            regularViewHolder.mAnswer.setText(stringifyAnswers(mQuestions.get(position).getSelectedAnswers()));
        } else {
            regularViewHolder.mAnswer.setText(R.string.choose_answer);
        }
        if (regularViewHolder.mItem.isError()) {
            regularViewHolder.mQuestion.setTextColor(Color.RED);
        } else {
            regularViewHolder.mQuestion.setTextColor(context.getResources().getColor(R.color.question_name_text_color));
        }
    }

    /**
     * The label shows the entered comment, or the question's comment label as a placeholder when
     * the comment is empty.
     */
    private void initEnterAnswerViewHolder(int position, RegularViewHolder regularViewHolder) {
        setEnterAnswerOnClickListener(regularViewHolder);
        if (!regularViewHolder.mItem.getEnteredComment().isEmpty()) {
            regularViewHolder.mAnswer.setText(mQuestions.get(position).getEnteredComment());
        } else {
            regularViewHolder.mAnswer.setText(mQuestions.get(position).getCommentLabel());
        }
        if (regularViewHolder.mItem.isError()) {
            regularViewHolder.mQuestion.setTextColor(Color.RED);
        } else {
            regularViewHolder.mQuestion.setTextColor(context.getResources().getColor(R.color.question_name_text_color));
        }
    }

    /**
     * Wires two listeners: the select area opens the single-choice dialog, and the comment area
     * opens the text dialog. The error check at the end runs last, so it sets the final title
     * colour.
     */
    private void initSemiOpenQuestionViewHolder(SemiOpenQuestionViewHolder semiOpenQuestionViewHolder, int position) {
        setSelectAnswerOnClickListener(semiOpenQuestionViewHolder);
        setSemiAnswerOnClickListener(semiOpenQuestionViewHolder);
        if (!semiOpenQuestionViewHolder.mItem.getSelectedAnswers().isEmpty()) {
            semiOpenQuestionViewHolder.mAnswer.setText(mQuestions.get(position).getSingleSelectedAnswer().getText());
            semiOpenQuestionViewHolder.mQuestion.setTextColor(Color.RED);
        } else {
            semiOpenQuestionViewHolder.mAnswer.setText(R.string.choose_answer);
        }
        if (!semiOpenQuestionViewHolder.mItem.getEnteredComment().isEmpty()) {
            semiOpenQuestionViewHolder.mEnteredAnswer.setText(mQuestions.get(position).getEnteredComment());
        } else {
            semiOpenQuestionViewHolder.mEnteredAnswer.setText(mQuestions.get(position).getCommentLabel());
        }
        if (semiOpenQuestionViewHolder.mItem.isError()) {
            semiOpenQuestionViewHolder.mQuestion.setTextColor(Color.RED);
        } else {
            semiOpenQuestionViewHolder.mQuestion.setTextColor(context.getResources().getColor(R.color.question_name_text_color));
        }
    }

    private void setSelectAnswerOnClickListener(final RegularViewHolder regularViewHolder) {
        regularViewHolder.mSelectAnswerView.setOnClickListener(view -> {
            // -1 tells setSingleChoiceItems to show no item checked. Otherwise it is the index of
            // the current selection in the answer list.
            int selectedItem = -1;
            if (!regularViewHolder.mItem.getSelectedAnswers().isEmpty()) {
                selectedItem = regularViewHolder.mItem.getAnswers().indexOf(regularViewHolder.mItem.getSingleSelectedAnswer());
            }
            if (regularViewHolder.mItem.getAnswers() == null) return;
            // Seeds the pending flags from the saved selection. If OK is pressed without tapping
            // an item, setSelectedAnswers writes back the same selection.
            regularViewHolder.tempSelectedAnswers = getSelectedAnswers(regularViewHolder.mItem.getAnswers(), regularViewHolder.mItem.getSelectedAnswers());
            new AlertDialog.Builder(context).setTitle("Izaberite odgovor")
                    .setSingleChoiceItems(getAnswers(regularViewHolder.mItem.getAnswers()), selectedItem, (dialogInterface, i) -> {
                        // Clearing before setting keeps exactly one flag true. Tapping B after A
                        // changes [true, false] to [false, true].
                        regularViewHolder.resetTempSelectedAnswers();
                        regularViewHolder.tempSelectedAnswers[i] = true;
                    })
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        // Commits the pending flags, updates the label, and clears the error only
                        // when something is selected. The rebind from notifyDataSetChanged then
                        // repaints every row from the model.
                        regularViewHolder.setSelectedAnswers();
                        if (regularViewHolder.mItem.getSelectedAnswers().isEmpty()) {
                            setSelectAnswerLabel(context.getString(R.string.choose_answer), regularViewHolder);
                        } else {
                            setSelectAnswerLabel(regularViewHolder.mItem.getSingleSelectedAnswer().getText(), regularViewHolder);
                            regularViewHolder.mItem.setError(false);
                        }
                        notifyDataSetChanged();
                        dialogInterface.dismiss();
                    })
                    .create().show();
        });
    }

    private void setMultiSelectAnswerOnClickListener(final RegularViewHolder regularViewHolder) {
        regularViewHolder.mSelectAnswerView.setOnClickListener(view -> {
            if (regularViewHolder.mItem.getAnswers() == null) return;
            // This array is also passed to setMultiChoiceItems as the initial checked state, and
            // the dialog callback updates the same array. On OK, it therefore holds every toggle
            // the user made.
            regularViewHolder.tempSelectedAnswers = getSelectedAnswers(regularViewHolder.mItem.getAnswers(), regularViewHolder.mItem.getSelectedAnswers());
            new AlertDialog.Builder(context).setTitle("Izaberite odgovor")
                    .setMultiChoiceItems(getAnswers(regularViewHolder.mItem.getAnswers()), regularViewHolder.tempSelectedAnswers, (dialogInterface, i, b) -> regularViewHolder.tempSelectedAnswers[i] = b)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        regularViewHolder.setSelectedAnswers();
                        if (regularViewHolder.mItem.getSelectedAnswers().isEmpty()) {
                            setSelectAnswerLabel(context.getString(R.string.choose_answer), regularViewHolder);
                        } else {
                            setSelectAnswerLabel(stringifyAnswers(regularViewHolder.mItem.getSelectedAnswers()), regularViewHolder);
                            regularViewHolder.mItem.setError(false);
                        }
                        notifyDataSetChanged();
                        dialogInterface.dismiss();
                    })
                    .create().show();
        });
    }

    /**
     * Turns the answers into their display texts, in list order and at the same indices, so a
     * dialog index can be used directly as an index into tempSelectedAnswers and the answer list.
     */
    private CharSequence[] getAnswers(ArrayList<Answer> answers) {
        CharSequence[] answersText = new CharSequence[answers.size()];
        for (int i = 0; i < answers.size(); i++) {
            answersText[i] = answers.get(i).getText();
        }
        return answersText;
    }

    /**
     * Returns one flag per answer, true where that answer is in the selected list (compared with
     * contains). With answers [A, B, C] and selection [C], the result is [false, false, true]. An
     * empty selection gives all false, and a null answer list gives null.
     */
    private boolean[] getSelectedAnswers(ArrayList<Answer> answers, ArrayList<Answer> selectedAnswers) {
        if (answers != null) {
            boolean[] selectedAnswersArray = new boolean[answers.size()];
            if (!selectedAnswers.isEmpty()) {
                for (int i = 0; i < answers.size(); i++) {
                    selectedAnswersArray[i] = selectedAnswers.contains(answers.get(i));
                }
            }
            return selectedAnswersArray;
        } else {
            return null;
        }
    }

    /**
     * Joins the answer texts with a comma and a space, so [A, B, C] gives "A, B, C". A single
     * answer gives just its text, and an empty list gives an empty string.
     */
    private String stringifyAnswers(ArrayList<Answer> selectedAnswers) {
        StringBuilder string = new StringBuilder();
        if (selectedAnswers.size() > 0) {
            string.append(selectedAnswers.get(0).getText());
            for (int i = 1; i < selectedAnswers.size(); i++) {
                string.append(", ").append(selectedAnswers.get(i).getText());
            }
        }
        return string.toString();
    }

    /**
     * Opens a text dialog titled with the question and prefilled with the current comment. The
     * value is only saved when OK is pressed.
     */
    private void setEnterAnswerOnClickListener(final RegularViewHolder regularViewHolder) {
        regularViewHolder.mSelectAnswerView.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(regularViewHolder.mItem.getText());
            final EditText answerEditText = (EditText) LayoutInflater.from(context).inflate(R.layout.dialog_content, null);
            answerEditText.setText(regularViewHolder.mItem.getEnteredComment());
            builder.setView(answerEditText);
            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                // Non-empty text is saved as the comment, shown in the label, and clears the
                // error. Empty text clears the comment and restores the placeholder label, but
                // leaves the error flag as it was.
                if (answerEditText.getText() != null && !answerEditText.getText().toString().equals("")) {
                    regularViewHolder.mItem.setEnteredComment(answerEditText.getText().toString());
                    setSelectAnswerLabel(answerEditText.getText().toString(), regularViewHolder);
                    regularViewHolder.mItem.setError(false);
                    notifyDataSetChanged();
                } else {
                    regularViewHolder.mItem.setEnteredComment("");
                    setSelectAnswerLabel(regularViewHolder.mItem.getCommentLabel(), regularViewHolder);
                    notifyDataSetChanged();
                }
            });
            showDialog(builder, answerEditText);
        });
    }

    private void setSemiAnswerOnClickListener(final SemiOpenQuestionViewHolder semiOpenQuestionViewHolder) {
        semiOpenQuestionViewHolder.mEnteredAnswerView.setOnClickListener(view -> {
            // A comment is only accepted once an answer has been chosen; until then, tapping the
            // field shows a toast and no dialog opens.
            if (semiOpenQuestionViewHolder.mItem.getSelectedAnswers().isEmpty()) {
                Toast.makeText(context, "Morate izabrati odgovor", Toast.LENGTH_LONG).show();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(semiOpenQuestionViewHolder.mItem.getText());
            final EditText answerEditText = (EditText) LayoutInflater.from(context).inflate(R.layout.dialog_content, null);
            answerEditText.setText(semiOpenQuestionViewHolder.mItem.getEnteredComment());
            builder.setView(answerEditText);
            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                // Same save rules as the open-question dialog, but the result is written to the
                // semi-open row's separate comment label.
                if (answerEditText.getText() != null && !answerEditText.getText().toString().equals("")) {
                    semiOpenQuestionViewHolder.mItem.setEnteredComment(answerEditText.getText().toString());
                    semiOpenQuestionViewHolder.mItem.setError(false);
                    setSemiEnteredAnswerLabel(answerEditText.getText().toString(), semiOpenQuestionViewHolder);
                    notifyDataSetChanged();
                } else {
                    semiOpenQuestionViewHolder.mItem.setEnteredComment("");
                    setSemiEnteredAnswerLabel(semiOpenQuestionViewHolder.mItem.getCommentLabel(), semiOpenQuestionViewHolder);
                    notifyDataSetChanged();
                }
            });
            showDialog(builder, answerEditText);
        });
    }

    private void initConsentViewHolder(ConsentViewHolder holder, int position) {
        // The question text and its comment label are rendered together as HTML.
        holder.txtConsent.setText(HtmlCompat.fromHtml(holder.mItem.getText() + " " + holder.mItem.getCommentLabel(), 0));
        // The trim length is one less than the question text's length, so the collapsed view ends
        // just before the appended comment label. For a 40-character question, 39 characters are
        // shown before the expand control.
        holder.txtConsent.setTrimLength(holder.mItem.getText().length() - 1);
        // Requires the question to already have a single selected answer. The checkbox only
        // reflects and toggles its yes or no state, and never adds or removes answers.
        holder.checkBox.setChecked(holder.mItem.getSingleSelectedAnswer().isYes());
        // Writes straight to the answer on every click, without a dialog or a rebind.
        holder.checkBox.setOnClickListener(v -> {
            if (holder.checkBox.isChecked()) {
                holder.mItem.getSingleSelectedAnswer().setYes();
            } else {
                holder.mItem.getSingleSelectedAnswer().setNo();
            }
        });

    }


    /**
     * Shows the same combined, trimmed HTML text as the consent row, but with no input.
     */
    private void initGdprViewHolder(GDPRViewHolder holder, int position) {
        holder.text.setText(HtmlCompat.fromHtml(holder.mItem.getText() + " " + holder.mItem.getCommentLabel(), 0));
        holder.text.setTrimLength(holder.mItem.getText().length() - 1);
    }


    /**
     * Makes the given phrase inside the privacy text clickable; tapping it opens the information
     * dialog.
     */
    private void initTextViewHolder(TextViewHolder holder, int position) {
        String clickText = context.getString(R.string.application_privacy_text);
        String clickPhrase = "Uslovima kori\u0161\u0107enja";
        Util.setClickableText(holder.text, clickText, clickPhrase,
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        new InformationDialog(context).show();
                    }
                });

    }


    /**
     * The dialog must be created before its window exists. The soft-input mode then opens the
     * keyboard as soon as the dialog shows, with focus already in the text field.
     */
    private void showDialog(AlertDialog.Builder builder, EditText answerEditText) {
        AlertDialog dialog = builder.create();
        answerEditText.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Looks the label up by the same id that mAnswer was bound to, so it updates the row's answer
     * text right away, before the rebind triggered by notifyDataSetChanged.
     */
    private void setSelectAnswerLabel(String answer, final RegularViewHolder regularViewHolder) {
        TextView selectAnswerLabel = regularViewHolder.mView.findViewById(R.id.select_answer_label);
        selectAnswerLabel.setText(answer);
    }

    /**
     * Updates the semi-open row's comment label through its view id, in the same way as
     * setSelectAnswerLabel.
     */
    private void setSemiEnteredAnswerLabel(String answer, SemiOpenQuestionViewHolder semiOpenQuestionViewHolder) {
        TextView enterAnswerLabel = semiOpenQuestionViewHolder.mView.findViewById(R.id.enter_answer_label);
        enterAnswerLabel.setText(answer);

    }


    /**
     * The row count is the size of the question list, read on each call.
     */
    @Override
    public int getItemCount() {
        return mQuestions.size();
    }

}
