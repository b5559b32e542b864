/*
 * Describes one question with its possible answers, the answers chosen, an optional comment and an
 * error flag. Every field starts with a non-null default: id 0, empty strings, REGULAR type, not
 * required, and empty answer lists. The type is stored as the int code of the Type enum rather
 * than as the enum itself.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Question {

	private static final long serialVersionUID = 1L;

	private Integer id = 0;
	private String text = "";
	private int type = Type.REGULAR.type;
	private Boolean required = false;
	private ArrayList<Answer> answers = new ArrayList<Answer>();
	private ArrayList<Answer> selectedAnswers = new ArrayList<Answer>();
	@SerializedName("comment_label")
	private String commentLabel = "";
	private String enteredComment = "";
	private String extra_info = "";
    private boolean error = false;

	/**
	 * Codes 1 to 7 stored in the type field; compare them through the type member, for example
	 * MULTISELECT.type is 2.
	 */
	public enum Type {
		REGULAR(1), MULTISELECT(2), OPEN(3), SEMIOPEN(4), CONSENT(5), GDPR(6), TEXT(7);

		public int type;

		private Type(int type) {
			this.type = type;
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public ArrayList<Answer> getAnswers() {
		return answers;
	}

	public void setAnswers(ArrayList<Answer> answers) {
		this.answers = answers;
	}

	/**
	 * Inserts at the front instead of replacing, so earlier selections shift back one place and
	 * stay in the list; getSingleSelectedAnswer then reads this newest entry.
	 */
	public void setSingleSelectedAnswer(Answer selectedAnswer) {
		selectedAnswers.add(0, selectedAnswer);
	}

	public ArrayList<Answer> getSelectedAnswers() {
		return selectedAnswers;
	}

	/**
	 * Reads index 0, so it throws IndexOutOfBoundsException when no answer has been selected.
	 */
	public Answer getSingleSelectedAnswer() {
		return selectedAnswers.get(0);
	}
	
	public void setSelectedAnswers(ArrayList<Answer> selectedAnswers) {
		this.selectedAnswers = selectedAnswers;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public String getEnteredComment() {
		return enteredComment;
	}

	public void setEnteredComment(String enteredComment) {
		this.enteredComment = enteredComment;
	}

	public String getCommentLabel() {
		return commentLabel;
	}

	public void setCommentLabel(String commentLabel) {
		this.commentLabel = commentLabel;
	}

	public String getExtra_info() {
		return extra_info;
	}

	public void setExtra_info(String extra_info) {
		this.extra_info = extra_info;
	}

    public boolean isError() { return  error; }
    public void setError(boolean newState) { error = newState; }
}
