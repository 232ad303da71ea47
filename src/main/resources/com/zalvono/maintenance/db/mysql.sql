CREATE TABLE version (
  version VARCHAR(255) NOT NULL
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

INSERT INTO version (version) VALUES ('1.0.0');
