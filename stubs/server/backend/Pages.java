// Part of the stand-in for the app's job-board backend (the real backend can't be had here).
// What the WebViews and viewers load: the job page, the employer page, the designed version of
// an offer (PDF or image), employer logos and generated CVs. Built with plain Java, no AWT.
package backend;

import backend.Store.Employer;
import backend.Store.Job;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Pages {

    /** The app intercepts links to this host in the job page and starts applying; it is never fetched. */
    static final String APPLY_LINK = "https://poslovi.taltenor.com/konkurs/";
    /** The app intercepts links of this form in the employer page and opens the job; never fetched. */
    static final String EMPLOYER_JOB_LINK = "https://jobs.example/ws/v5/job_offers/";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy.").withZone(ZoneId.of("Europe/Belgrade"));

    private Pages() {
    }

    static String esc(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String paragraphs(String text) {
        StringBuilder html = new StringBuilder();
        boolean inList = false;
        for (String line : (text == null ? "" : text).split("\n")) {
            boolean item = line.startsWith("- ");
            if (item != inList) {
                html.append(item ? "<ul>\n" : "</ul>\n");
                inList = item;
            }
            if (item) {
                html.append("<li>").append(esc(line.substring(2))).append("</li>\n");
            } else if (line.startsWith("## ")) {
                html.append("<h3>").append(esc(line.substring(3))).append("</h3>\n");
            } else if (!line.isBlank()) {
                html.append("<p>").append(esc(line)).append("</p>\n");
            }
        }
        if (inList) {
            html.append("</ul>\n");
        }
        return html.toString();
    }

    private static String document(String title, String body) {
        return "<!DOCTYPE html>\n<html lang=\"sr\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px;color:#222}h1{font-size:1.3em;color:#0074B8}"
                + "a.dugme{display:block;margin:16px 0;padding:12px;background:#0074B8;color:#fff;text-align:center;text-decoration:none}"
                + ".podaci{color:#555}</style></head>\n<body>\n" + body + "</body></html>\n";
    }

    static String jobPage(Store store, Job job, String base) {
        Employer employer = store.employerOf(job);
        StringBuilder body = new StringBuilder();
        body.append("<h1 id=\"naslov\">").append(esc(job.title)).append("</h1>\n");
        body.append("<p class=\"podaci\"><b id=\"poslodavac\">").append(esc(employer == null ? "" : employer.name())).append("</b><br>")
                .append("<span id=\"grad\">").append(esc(store.cityName(job.cityId))).append("</span><br>")
                .append("Objavljeno: ").append(DATE.format(Instant.ofEpochSecond(job.published))).append("<br>")
                .append("Rok za prijavu: ").append(job.expiry == 0 ? "do popune radnog mesta" : DATE.format(Instant.ofEpochSecond(job.expiry)))
                .append("</p>\n");
        if (job.isDesigned()) {
            body.append("<p><a id=\"dizajn\" href=\"").append(esc(designLink(job, base))).append("\">")
                    .append(job.type == 2 ? "Pogledajte oglas (PDF)" : "Pogledajte oglas (slika)").append("</a></p>\n");
        }
        body.append("<div id=\"tekst\">\n").append(paragraphs(job.text)).append("</div>\n");
        if (job.external) {
            body.append("<p>Prijava se obavlja na sajtu poslodavca.</p>\n");
        }
        if (job.showApplyButton == 1) {
            body.append("<a class=\"dugme\" id=\"konkurs\" href=\"").append(APPLY_LINK).append(job.id).append("\">Konkurišite na ovaj oglas</a>\n");
        }
        return document(job.title, body.toString());
    }

    static String employerPage(Store store, Employer employer, List<Job> jobs, String base) {
        StringBuilder body = new StringBuilder();
        if (employer.hasImage()) {
            body.append("<img alt=\"\" src=\"").append(esc(imageLink(employer, base))).append("\" width=\"120\">\n");
        }
        body.append("<h1 id=\"naziv\">").append(esc(employer.name())).append("</h1>\n");
        if (employer.hr()) {
            body.append("<p class=\"podaci\">Agencija za zapošljavanje</p>\n");
        }
        body.append("<div id=\"uvod\">").append(paragraphs(employer.introText())).append("</div>\n");
        if (employer.site() != null && !employer.site().isBlank()) {
            body.append("<p><a id=\"sajt\" href=\"").append(esc(employer.site())).append("\">Sajt poslodavca</a></p>\n");
        }
        body.append("<h3>Aktuelni oglasi (").append(jobs.size()).append(")</h3>\n<ul id=\"oglasi\">\n");
        for (Job job : jobs) {
            body.append("<li><a href=\"").append(EMPLOYER_JOB_LINK).append(job.id).append("\">").append(esc(job.title))
                    .append("</a> – ").append(esc(store.cityName(job.cityId))).append("</li>\n");
        }
        body.append("</ul>\n");
        return document(employer.name(), body.toString());
    }

    static String jobLink(Job job, String base) {
        return base + "pages/oglas/" + job.id;
    }

    static String designLink(Job job, String base) {
        return base + "v5/job_offers/" + job.id + "/design";
    }

    static String employerLink(Employer employer, String base) {
        return base + "pages/poslodavac/" + employer.id();
    }

    static String imageLink(Employer employer, String base) {
        return base + "images/poslodavac/" + employer.id() + ".png";
    }

    static String fileLink(Store.StoredFile file, String base) {
        return base + "files/" + file.id + "/" + file.key;
    }

    static String slug(String text) {
        String slug = Store.fold(text).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        return slug.isEmpty() ? "oglas" : slug;
    }

    /** A one-page PDF with a title and lines of text (Serbian letters folded to ASCII). */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder content = new StringBuilder("BT /F1 20 Tf 50 780 Td (").append(pdfText(title)).append(") Tj ET\n");
        int y = 740;
        for (String line : lines) {
            content.append("BT /F1 12 Tf 50 ").append(y).append(" Td (").append(pdfText(line)).append(") Tj ET\n");
            y -= 20;
        }
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>");
        objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String text) {
        String ascii = foldKeepCase(text == null ? "" : text);
        return ascii.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    private static String foldKeepCase(String text) {
        return java.text.Normalizer.normalize(text.replace("đ", "dj").replace("Đ", "Dj"), java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }

    /** A small RGB PNG: a coloured field with a lighter band and a square, varied by seed. */
    static byte[] png(int width, int height, int seed) {
        int[][] palette = {{0, 116, 184}, {46, 139, 87}, {178, 34, 52}, {230, 126, 34}, {90, 60, 150}, {40, 40, 40}};
        int[] color = palette[Math.floorMod(seed, palette.length)];
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                boolean band = y > height * 2 / 5 && y < height * 3 / 5;
                boolean square = x > width / 10 && x < width / 10 + height / 3 && y > height / 10 && y < height / 10 + height / 3;
                for (int c = 0; c < 3; c++) {
                    raw.write(square ? 255 : band ? Math.min(255, color[c] + 90) : color[c]);
                }
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static String contentType(String fileType) {
        return switch (fileType == null ? "" : fileType) {
            case "pdf" -> "application/pdf";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "bmp" -> "image/bmp";
            case "txt" -> "text/plain; charset=utf-8";
            case "rtf" -> "application/rtf";
            case "doc" -> "application/msword";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "odt" -> "application/vnd.oasis.opendocument.text";
            case "xls" -> "application/vnd.ms-excel";
            case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            default -> "application/octet-stream";
        };
    }
}
