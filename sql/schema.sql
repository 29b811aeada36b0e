-- Guestbook schema for MariaDB. The installer runs it with "book_" replaced by the table prefix;
-- every statement can run again on an existing installation without changing its data.

CREATE TABLE IF NOT EXISTS book_data (
  id INT UNSIGNED NOT NULL AUTO_INCREMENT,
  name VARCHAR(50) NOT NULL DEFAULT '',
  gender CHAR(1) NOT NULL DEFAULT '',
  email VARCHAR(100) NOT NULL DEFAULT '',
  url VARCHAR(100) NOT NULL DEFAULT '',
  date INT UNSIGNED NOT NULL DEFAULT 0,
  location VARCHAR(100) NOT NULL DEFAULT '',
  host VARCHAR(60) NOT NULL DEFAULT '',
  browser VARCHAR(255) NOT NULL DEFAULT '',
  comment TEXT NOT NULL,
  icq BIGINT NOT NULL DEFAULT 0,
  aim VARCHAR(70) NOT NULL DEFAULT '',
  status TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY status_id (status, id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS book_private (
  id INT UNSIGNED NOT NULL AUTO_INCREMENT,
  name VARCHAR(50) NOT NULL DEFAULT '',
  gender CHAR(1) NOT NULL DEFAULT '',
  email VARCHAR(100) NOT NULL DEFAULT '',
  url VARCHAR(100) NOT NULL DEFAULT '',
  date INT UNSIGNED NOT NULL DEFAULT 0,
  location VARCHAR(100) NOT NULL DEFAULT '',
  host VARCHAR(60) NOT NULL DEFAULT '',
  browser VARCHAR(255) NOT NULL DEFAULT '',
  comment TEXT NOT NULL,
  icq BIGINT NOT NULL DEFAULT 0,
  aim VARCHAR(70) NOT NULL DEFAULT '',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS book_com (
  com_id INT UNSIGNED NOT NULL AUTO_INCREMENT,
  id INT UNSIGNED NOT NULL,
  name VARCHAR(50) NOT NULL DEFAULT '',
  comments TEXT NOT NULL,
  host VARCHAR(60) NOT NULL DEFAULT '',
  timestamp INT UNSIGNED NOT NULL DEFAULT 0,
  PRIMARY KEY (com_id),
  KEY id (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- book_id: 1 = private message, 2 = public entry
CREATE TABLE IF NOT EXISTS book_pics (
  msg_id INT UNSIGNED NOT NULL,
  book_id TINYINT UNSIGNED NOT NULL,
  p_filename VARCHAR(100) NOT NULL DEFAULT '',
  p_size INT UNSIGNED NOT NULL DEFAULT 0,
  width INT UNSIGNED NOT NULL DEFAULT 0,
  height INT UNSIGNED NOT NULL DEFAULT 0,
  KEY msg (msg_id, book_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS book_config (
  config_id INT UNSIGNED NOT NULL,
  entries_per_page INT NOT NULL DEFAULT 20,
  min_text INT NOT NULL DEFAULT 5,
  max_text INT NOT NULL DEFAULT 1500,
  max_word_len INT NOT NULL DEFAULT 120,
  smilies TINYINT NOT NULL DEFAULT 1,
  dformat VARCHAR(10) NOT NULL DEFAULT 'Euro',
  tformat VARCHAR(10) NOT NULL DEFAULT '24hr',
  `offset` VARCHAR(5) NOT NULL DEFAULT '0',
  show_ip TINYINT NOT NULL DEFAULT 0,
  allow_gender TINYINT NOT NULL DEFAULT 1,
  allow_icq TINYINT NOT NULL DEFAULT 0,
  allow_aim TINYINT NOT NULL DEFAULT 0,
  allow_img TINYINT NOT NULL DEFAULT 1,
  max_img_size INT NOT NULL DEFAULT 120,
  img_width INT NOT NULL DEFAULT 320,
  img_height INT NOT NULL DEFAULT 90,
  censor TINYINT NOT NULL DEFAULT 0,
  banned_ip TINYINT NOT NULL DEFAULT 0,
  flood_check TINYINT NOT NULL DEFAULT 0,
  flood_timeout INT NOT NULL DEFAULT 180,
  need_pass TINYINT NOT NULL DEFAULT 0,
  comment_pass VARCHAR(100) NOT NULL DEFAULT '',
  admin_mail VARCHAR(100) NOT NULL DEFAULT '',
  notify_admin TINYINT NOT NULL DEFAULT 0,
  notify_private TINYINT NOT NULL DEFAULT 0,
  notify_mes VARCHAR(255) NOT NULL DEFAULT 'Thank you for signing the guestbook!',
  width VARCHAR(10) NOT NULL DEFAULT '98%',
  font_face VARCHAR(60) NOT NULL DEFAULT 'Verdana, Arial, Helvetica, sans-serif',
  tb_font_1 VARCHAR(10) NOT NULL DEFAULT '11px',
  tb_font_2 VARCHAR(10) NOT NULL DEFAULT '10px',
  tb_hdr_color VARCHAR(7) NOT NULL DEFAULT '#CCCCCC',
  tb_bg_color VARCHAR(7) NOT NULL DEFAULT '#FFFFFF',
  tb_text VARCHAR(7) NOT NULL DEFAULT '#333333',
  tb_color_1 VARCHAR(7) NOT NULL DEFAULT '#E8E8E8',
  tb_color_2 VARCHAR(7) NOT NULL DEFAULT '#F7F7F7',
  text_color VARCHAR(7) NOT NULL DEFAULT '#000000',
  link_color VARCHAR(7) NOT NULL DEFAULT '#000080',
  lang VARCHAR(20) NOT NULL DEFAULT 'english',
  PRIMARY KEY (config_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the one settings row, with the defaults above
INSERT IGNORE INTO book_config (config_id) VALUES (1);

CREATE TABLE IF NOT EXISTS book_ban (
  ban_ip VARCHAR(15) NOT NULL,
  PRIMARY KEY (ban_ip)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS book_words (
  word VARCHAR(30) NOT NULL,
  PRIMARY KEY (word)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS book_smilies (
  id INT UNSIGNED NOT NULL AUTO_INCREMENT,
  s_code VARCHAR(20) NOT NULL,
  s_filename VARCHAR(60) NOT NULL,
  width INT UNSIGNED NOT NULL DEFAULT 15,
  height INT UNSIGNED NOT NULL DEFAULT 15,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the images lie under img/smilies/ of the template set
INSERT IGNORE INTO book_smilies (id, s_code, s_filename, width, height) VALUES
  (1, ':-)', 'smile.png', 15, 15),
  (2, ':-(', 'sad.png', 15, 15),
  (3, ';-)', 'wink.png', 15, 15),
  (4, ':-D', 'grin.png', 15, 15),
  (5, ':-P', 'tongue.png', 15, 15);

CREATE TABLE IF NOT EXISTS book_ip (
  guest_ip VARCHAR(45) NOT NULL,
  timestamp INT UNSIGNED NOT NULL DEFAULT 0,
  KEY guest_ip (guest_ip),
  KEY timestamp (timestamp)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
